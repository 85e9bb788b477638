/*
 * Holds a string property of one key configuration. When built from a KeyAlias, its name is the
 * confId, a dot and key.uuid; otherwise it takes the given name.
 */
package com.brirenex.jasperserver.crypto.properties;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class KeyUUID extends EncProperty<String> {

    public static final @NonNull String SUFFIX = "key.uuid";

    public KeyUUID(@NonNull String name, @Nullable String value) {
        super(name, value);
    }

    public KeyUUID(@NonNull KeyAlias keyAlias, @Nullable String value) {
        super(keyAlias, SUFFIX, value);
    }

    /**
     * Keeps the key and takes the new text as the value, through checkAndGet.
     */
    @Override public @NonNull KeyUUID of(@NonNull String value) {
        return this.checkAndGet(value, v->new KeyUUID(key(), v));
    }
}
