/*
 * Holds the string property keystore.certificate.dirname. A CertificateX509DirName built with no
 * arguments takes CN=Keystore as its value.
 */
package com.brirenex.jasperserver.crypto.properties;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class CertificateX509DirName extends Property<String> {

    public static final @NonNull String NAME = "keystore.certificate.dirname";

    public CertificateX509DirName() {
        this(NAME, "CN=Keystore");
    }

    public CertificateX509DirName(@NonNull String name, @Nullable String value) {
        super(name, value);
    }

    /**
     * Makes a property with the same key and the given value, passed through checkAndGet.
     */
    @Override public @NonNull CertificateX509DirName of(@NonNull String value) {
        return this.checkAndGet(value, v->new CertificateX509DirName(key(), v));
    }
}
