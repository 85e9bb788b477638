/*
 * Holds an immutable set of cipher settings: block size, IV text, cipher transformation, key
 * algorithm and size (nested in KeyProperties), and a secret key. Lombok's @Value makes the fields
 * final with getters, and @AllArgsConstructor provides the base constructor that every other
 * constructor chains into. The String constructors parse numbers from text, and the EncProperty
 * constructors unwrap values. The four-argument forms pass null for the IV and the secret key.
 */
package com.brirenex.jasperserver.crypto;

import com.brirenex.jasperserver.crypto.properties.EncProperty;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Value;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@Value
@AllArgsConstructor
public class EncryptionProperties {

    /**
     * Gives the IV length in bytes for EncryptionEngine, which draws that many random bytes when
     * encrypting and splits that many off the front when decrypting.
     */
    private final @Nullable Integer blockSize;
    private final @Nullable String initializationVector;
    private final @Nullable String cipherTransformation;
    private final @NonNull KeyProperties keyProperties;
    private final @Nullable String secretKey;

    public EncryptionProperties(@NonNull final String blockSize,
                                @Nullable final String initializationVector,
                                @Nullable final String transformation,
                                @NonNull final String keySize,
                                @NonNull final String keyAlg,
                                @Nullable final String secretKey) {
        // Integer.parseInt does not trim and throws NumberFormatException on non-numeric text, so
        // "16" gives 16 but "16 " fails; keySize is parsed the same way.
        this(Integer.parseInt(blockSize), initializationVector, transformation,
                KeyProperties.builder()
                        .keyAlg(keyAlg)
                        .keySize(Integer.parseInt(keySize))
                        .build(), secretKey);
    }

    public EncryptionProperties(@NonNull final String blockSize,
                                @NonNull final String transformation,
                                @NonNull final String keySize,
                                @NonNull final String keyAlg) {
        this(blockSize, null, transformation, keySize, keyAlg, null);
    }

    public EncryptionProperties(@NonNull final EncProperty<Integer> blockSize,
                                @Nullable final EncProperty<String> initializationVector,
                                @NonNull final EncProperty<String> transformation,
                                @NonNull final EncProperty<Integer> keySize,
                                @NonNull final EncProperty<String> keyAlg,
                                @Nullable final EncProperty<String> secretKey) {
        // A null IV or secret-key wrapper becomes a null field, but keyAlg's unwrapped value must
        // be non-null or requireNonNull throws NullPointerException.
        this(blockSize.value(), initializationVector != null ? initializationVector.value() : null,
                transformation.value(),
                KeyProperties.builder()
                        .keyAlg(Objects.requireNonNull(keyAlg.value()))
                        .keySize(keySize.value())
                        .build(), secretKey != null ? secretKey.value() : null);
    }

    public EncryptionProperties(@NonNull final EncProperty<Integer> blockSize,
                                @NonNull final EncProperty<String> transformation,
                                @NonNull final EncProperty<Integer> keySize,
                                @NonNull final EncProperty<String> keyAlg) {
        this(blockSize, null, transformation, keySize, keyAlg, null);
    }

}
