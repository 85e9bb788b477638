/*
 * Turns configuration entries into KeyAlias pairs of key and value. It keeps only entries whose
 * value, after an optional "<prefix>." is cut off, names one of validNames. hasNext and nextAlias
 * share a one-element lookahead: advance reads keys until one qualifies and parks it in current
 * with hasCurrent set. nextAlias hands it out and clears the flag, and throws
 * NoSuchElementException when none is left.
 */
package com.brirenex.jasperserver.crypto.conf;

import com.brirenex.jasperserver.crypto.properties.KeyAlias;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.configuration2.Configuration;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

class ConfIterator implements Iterator{
    private @NonNull Configuration configuration;
    private @NonNull String prefix;
    private @NonNull Iterator<String> keys;
    private @NonNull Set<String> validNames;
    private @NonNull KeyAlias current;
    private @NonNull boolean hasCurrent;

    /**
     * Walks the configuration's keys; validNames holds lower-case names.
     */
    public ConfIterator(@Nullable Configuration configuration, @Nullable String prefix, @NonNull Set<String> validNames) {
        this.configuration = configuration;
        this.prefix = prefix;
        this.validNames = validNames;
        // A null configuration gives an empty iteration.
        this.keys = configuration != null ? configuration.getKeys() : Collections.emptyIterator();
    }

    @Override
    public @NonNull boolean hasNext() {
        return hasCurrent || advance();
    }

    public @NonNull KeyAlias nextAlias() {
        if(!hasCurrent && !advance()){
            throw new NoSuchElementException();
        }else{
            hasCurrent=false;
            return current;
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    private @NonNull boolean advance(){
        while(keys.hasNext()){
            String k= keys.next(),v= configuration!=null ? configuration.getString(k) : null;
            // strip the "<prefix>." part of the value
            if(v!=null && prefix!=null && v.startsWith(prefix + ".")){
                // With prefix "org1", the value "org1.passwordEncSecret" becomes
                // "passwordEncSecret".
                v= v.substring(prefix.length() + 1);
            }
            // Only the value is lower-cased, so "PasswordEncSecret" matches only if validNames
            // holds "passwordencsecret". Keys whose value is null are skipped.
            if(v!=null && validNames.contains(v.toLowerCase())){
                this.current = new KeyAlias(k,v);
                this.hasCurrent=true;
                return true;
            }
        }
        return false;
    }

    @Override
    public @NonNull Object next() {
        return nextAlias();
    }
}
