/*
 * Holds a string property of one key configuration. When built from a KeyAlias, its name is the
 * confId, a dot and key.algo; otherwise it takes the given name.
 */
package com.brirenex.jasperserver.crypto.properties;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class KeyAlgorithm extends EncProperty<String> {

    public static final @NonNull String SUFFIX = "key.algo";

    public KeyAlgorithm(@NonNull String name, @Nullable String value) {
        super(name, value);
    }

    public KeyAlgorithm(@NonNull KeyAlias keyAlias, @Nullable String value) {
        super(keyAlias, SUFFIX, value);
    }

    /**
     * Keeps the key and takes the new text as the value, through checkAndGet.
     */
    @Override public @NonNull KeyAlgorithm of(@NonNull String value) {
        return this.checkAndGet(value, v->new KeyAlgorithm(key(), v));
    }
}
