/*
 * Holds an integer property of one key configuration. When built from a KeyAlias, its name is the
 * confId, a dot and key.size.
 */
package com.brirenex.jasperserver.crypto.properties;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class KeySize extends EncProperty<Integer> {

    public static final @NonNull String SUFFIX = "key.size";

    public KeySize(@NonNull String name, @Nullable Integer value) {
        super(name, value);
    }

    public KeySize(@NonNull KeyAlias keyAlias, @Nullable Integer value) {
        super(keyAlias, SUFFIX, value);
    }

    @Override public @NonNull KeySize of(@NonNull String value) {
        // Integer.valueOf turns "256" into 256, and text that is not a number throws
        // NumberFormatException.
        return this.checkAndGet(value, v->new KeySize(key(), Integer.valueOf(v)));
    }
}
