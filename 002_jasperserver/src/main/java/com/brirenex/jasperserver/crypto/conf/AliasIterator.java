/*
 * Iterates a keystore's aliases as KeyAlias values, cutting off an optional "<organization>."
 * prefix and skipping blank names. hasNext and nextAlias share a one-element lookahead. advance
 * pulls aliases until one qualifies and parks it in current with hasCurrent set. nextAlias hands
 * it out and clears the flag.
 */
package com.brirenex.jasperserver.crypto.conf;

import com.brirenex.jasperserver.crypto.JcaKeystore;
import com.brirenex.jasperserver.crypto.properties.KeyAlias;

import java.security.KeyStoreException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

class AliasIterator implements Iterator<KeyAlias>{
    private @NonNull String prefix;
    private @NonNull Enumeration<String> aliases;
    private @NonNull KeyAlias current;
    private @NonNull boolean hasCurrent;

    public AliasIterator(@NonNull JcaKeystore keystore, @Nullable String organization) throws KeyStoreException {
        super();
        this.prefix = organization;
        this.aliases = keystore!=null ? keystore.aliases() : Collections.emptyEnumeration();
    }

    @Override
    public @NonNull boolean hasNext() {
        return hasCurrent || advance();
    }

    public @NonNull KeyAlias nextAlias() {
        if(!hasCurrent && !advance()){
            throw new NoSuchElementException();
        }else{
            // Clearing the flag makes the next hasNext call advance instead of reporting the same
            // alias again.
            hasCurrent =false;
            return current;
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    private @NonNull boolean advance(){
        while(aliases.hasMoreElements()){
            String alias= aliases.nextElement();
            // strip the "<organization>." prefix
            if(alias!=null && prefix!=null && alias.startsWith(prefix + ".")) {
                // With prefix "org1", "org1.buildSecret" becomes "buildSecret"; an alias without
                // that prefix stays whole.
                alias = alias.substring(prefix.length() + 1);
            }
            // Null, empty or whitespace-only results are skipped, such as an alias that is exactly
            // "org1.", and the loop reads on.
            if(StringUtils.isNotBlank(alias)){
                this.current= new KeyAlias(alias);
                this.hasCurrent =true;
                return true;
            }
        }

        return false;
    }

    @Override
    public @NonNull KeyAlias next() {
        return nextAlias();
    }
}
