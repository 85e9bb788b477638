/*
 * Holds a string property of one key configuration. When built from a KeyAlias, its name is the
 * confId, a dot and key.label; otherwise it takes the given name.
 */
package com.brirenex.jasperserver.crypto.properties;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class KeyLabel extends EncProperty<String> {

    public static final @NonNull String SUFFIX = "key.label";

    public KeyLabel(@NonNull String name, @Nullable String value) {
        super(name, value);
    }

    public KeyLabel(@NonNull KeyAlias keyAlias, @Nullable String value) {
        super(keyAlias, SUFFIX, value);
    }

    /**
     * Keeps the key and takes the new text as the value, through checkAndGet.
     */
    @Override public @NonNull KeyLabel of(@NonNull String value) {
        return this.checkAndGet(value, v->new KeyLabel(key(), v));
    }
}
