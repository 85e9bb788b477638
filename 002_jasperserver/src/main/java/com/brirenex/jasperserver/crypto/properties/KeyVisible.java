/*
 * Boolean encryption property stored under a key alias plus the key.visible suffix. Its of method
 * turns text into a new instance that keeps this one's key.
 */
package com.brirenex.jasperserver.crypto.properties;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class KeyVisible extends EncProperty<Boolean> {

    public static final @NonNull String SUFFIX = "key.visible";

    public KeyVisible(@NonNull String name, @Nullable Boolean value) {
        super(name, value);
    }

    public KeyVisible(@NonNull KeyAlias keyAlias, @Nullable Boolean value) {
        super(keyAlias, SUFFIX, value);
    }

    @Override public @NonNull KeyVisible of(@NonNull String value) {
        // Boolean.valueOf gives true only for "true" in any letter case, so any other text becomes
        // false.
        return this.checkAndGet(value, v->new KeyVisible(key(), Boolean.valueOf(v)));
    }
}
