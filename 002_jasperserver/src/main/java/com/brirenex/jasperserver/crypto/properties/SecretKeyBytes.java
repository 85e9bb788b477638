/*
 * String-valued property for a secret key, built either from a full key name or from a key alias
 * plus the secret.key suffix. of keeps the key and replaces the value, or returns this for blank
 * input.
 */
package com.brirenex.jasperserver.crypto.properties;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SecretKeyBytes extends EncProperty<String> {

    public static final @NonNull String SUFFIX = "secret.key";

    public SecretKeyBytes(@NonNull String name, @Nullable String value) {
        super(name, value);
    }

    public SecretKeyBytes(@NonNull KeyAlias keyAlias, @Nullable String value) {
        super(keyAlias, SUFFIX, value);
    }

    @Override public @NonNull SecretKeyBytes of(@NonNull String value) {
        return this.checkAndGet(value, v->new SecretKeyBytes(key(), v));
    }
}
