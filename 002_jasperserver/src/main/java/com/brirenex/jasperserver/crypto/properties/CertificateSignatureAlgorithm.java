/*
 * Holds the string property keystore.certificate.signature.algorithm. A
 * CertificateSignatureAlgorithm built with no arguments takes SHA256withRSA as its value.
 */
package com.brirenex.jasperserver.crypto.properties;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class CertificateSignatureAlgorithm extends Property<String> {

    public static final @NonNull String NAME = "keystore.certificate.signature.algorithm";

    public CertificateSignatureAlgorithm() {
        this(NAME, "SHA256withRSA");
    }

    public CertificateSignatureAlgorithm(@NonNull String name, @Nullable String value) {
        super(name, value);
    }

    /**
     * Builds a copy under the same key with the new text as its value, passed through checkAndGet.
     */
    @Override public @NonNull CertificateSignatureAlgorithm of(@NonNull String value) {
        return this.checkAndGet(value, v->new CertificateSignatureAlgorithm(key(), v));
    }
}
