package com.brirenex.jasperserver.crypto.conf.decoder;

import com.brirenex.jasperserver.crypto.EncryptionEngine;
import com.brirenex.jasperserver.crypto.EncryptionProperties;
import com.brirenex.jasperserver.crypto.conf.ConfigurationEncoder;

import java.security.Key;
import java.util.function.Supplier;

import org.apache.commons.configuration2.ConfigurationDecoder;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Decodes "ENC-...-" values with the keystore's password key; other values pass unchanged. The
 * default encoder writes values in that form, and leaves them plain while there is no password key
 * yet (before the keystore is loaded or the key is created).
 */
public class BaseDecoder implements ConfigurationDecoder {

    private final @NonNull Supplier<@Nullable Key> passwordKey;
    private final @NonNull EncryptionProperties encProps;

    public BaseDecoder(@NonNull Supplier<@Nullable Key> passwordKey, @NonNull EncryptionProperties encProps) {
        this.passwordKey = passwordKey;
        this.encProps = encProps;
    }

    @Override
    public String decode(String value) {
        // Plain values pass through without asking for the key.
        if (!EncryptionEngine.isEncrypted(value)) {
            return value;
        }
        Key key = passwordKey.get();
        // An encoded value with no key fails rather than being returned still encoded.
        if (key == null) {
            throw new IllegalStateException("No password key to decode the value with");
        }
        return EncryptionEngine.decrypt(key, value, encProps);
    }

    public @NonNull ConfigurationEncoder getDefaultEncoder() {
        return value -> {
            // The key is fetched on each call, so values are encoded once it exists; null values,
            // and values taken while there is no key, stay plain.
            Key key = passwordKey.get();
            return key == null || value == null ? value : EncryptionEngine.encrypt(key, value, encProps);
        };
    }
}
