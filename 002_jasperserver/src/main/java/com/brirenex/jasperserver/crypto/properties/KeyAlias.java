package com.brirenex.jasperserver.crypto.properties;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The keystore alias of a key configuration, stored under {@code <confId>.keyalias}. The value is
 * the alias in the keystore; it differs from the confId when the configuration links to another
 * entry.
 */
public class KeyAlias extends EncProperty<String> {

    public static final @NonNull String SUFFIX = "keyalias";

    /**
     * KeyAlias("app") is stored under "app.keyalias" with the value "app".
     */
    public KeyAlias(@NonNull String alias) {
        super(nameOf(alias), alias);
    }

    public KeyAlias(@NonNull String name, @Nullable String value) {
        super(name, value);
    }

    public static @NonNull String nameOf(@NonNull String alias) {
        return alias + "." + SUFFIX;
    }

    /**
     * Builds the alias property of the given property name, with the confId as its value.
     */
    public static @NonNull KeyAlias parse(@NonNull String name) {
        // parse("app.keyalias") has the value "app"; a name without the suffix is kept whole as
        // both key and value.
        return new KeyAlias(name, confIdOf(name));
    }

    public @NonNull String confId() {
        return confIdOf(key());
    }

    private static @NonNull String confIdOf(@NonNull String name) {
        String suffix = "." + SUFFIX;
        // Only a trailing ".keyalias" is removed.
        return name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
    }

    @Override public @NonNull KeyAlias of(@NonNull String value) {
        return this.checkAndGet(value, v->new KeyAlias(key(), v));
    }
}
