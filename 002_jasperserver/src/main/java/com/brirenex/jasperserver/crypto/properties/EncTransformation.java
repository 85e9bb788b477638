/*
 * Holds a string property of one key configuration. When built from a KeyAlias, its name is the
 * alias's confId, a dot and enc.transformation; otherwise it takes the explicit name given.
 */
package com.brirenex.jasperserver.crypto.properties;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class EncTransformation extends EncProperty<String> {

    public static final @NonNull String SUFFIX = "enc.transformation";

    public EncTransformation(@NonNull String name, @Nullable String value) {
        super(name, value);
    }

    public EncTransformation(@NonNull KeyAlias keyAlias, @Nullable String value) {
        super(keyAlias, SUFFIX, value);
    }

    /**
     * Keeps the key and takes the new text as the value, through checkAndGet.
     */
    @Override public @NonNull EncTransformation of(@NonNull String value) {
        return this.checkAndGet(value, v->new EncTransformation(key(), v));
    }
}
