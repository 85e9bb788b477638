/*
 * Text property for the keystore password, named ksPwd unless another name is given. Its of method
 * builds a new instance that keeps this one's key and takes the new text.
 */
package com.brirenex.jasperserver.crypto.properties;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class KeystorePasswd extends Property<String> {

    public static final @NonNull String NAME = "ksPwd";

    public KeystorePasswd() {
        this(NAME, null);
    }

    public KeystorePasswd(@NonNull String name, @Nullable String value) {
        super(name, value);
    }

    @Override public @NonNull KeystorePasswd of(@NonNull String value) {
        return this.checkAndGet(value, v->new KeystorePasswd(key(), v));
    }
}
