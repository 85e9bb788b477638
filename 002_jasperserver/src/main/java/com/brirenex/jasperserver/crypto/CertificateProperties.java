/*
 * Immutable value pairing an X.509 directory-name setting with a signature algorithm. Lombok
 * generates its getters, equals, hashCode, builder and all-arguments constructor.
 */
package com.brirenex.jasperserver.crypto;

import com.brirenex.jasperserver.crypto.properties.CertificateSignatureAlgorithm;
import com.brirenex.jasperserver.crypto.properties.CertificateX509DirName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import org.checkerframework.checker.nullness.qual.NonNull;

@Value
@Builder
@AllArgsConstructor
public class CertificateProperties {
    @NonNull CertificateX509DirName dirName;
    @NonNull CertificateSignatureAlgorithm signAlg;
}
