package com.brirenex.jasperserver.crypto.properties;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A property of one key configuration, named {@code <confId>.<suffix>} after the key alias it
 * belongs to, or by an explicit name.
 */
public abstract class EncProperty<T> extends Property<T> {

    public EncProperty(@NonNull String name, @Nullable T value) {
        super(name, value);
    }

    /**
     * The name uses the alias property's confId, not its value: key "app.keyalias" with suffix
     * "key.size" gives "app.key.size".
     */
    public EncProperty(@NonNull KeyAlias keyAlias, @NonNull String suffix, @Nullable T value) {
        super(keyAlias.confId() + "." + suffix, value);
    }
}
