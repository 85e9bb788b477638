/*
 * Holds an integer property of one key configuration. When built from a KeyAlias, its name is the
 * alias's confId, a dot and enc.block.size.
 */
package com.brirenex.jasperserver.crypto.properties;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class EncBlockSize extends EncProperty<Integer> {

    public static final @NonNull String SUFFIX = "enc.block.size";

    public EncBlockSize(@NonNull String name, @Nullable Integer value) {
        super(name, value);
    }

    public EncBlockSize(@NonNull KeyAlias keyAlias, @Nullable Integer value) {
        super(keyAlias, SUFFIX, value);
    }

    @Override public @NonNull EncBlockSize of(@NonNull String value) {
        // The text is parsed with Integer.valueOf, so "16" becomes 16, and text that is not a
        // number throws NumberFormatException when the lambda runs.
        return this.checkAndGet(value, v->new EncBlockSize(key(), Integer.valueOf(v)));
    }
}
