/*
 * Checks a JrsKeystore against its own encryption configuration and then checks the permissions of
 * the related files. validatedKeystore goes through each configuration, fetches its key, compares
 * that key's algorithm with the configured one, checks the key has encoded bytes, and checks that
 * the configured initialization vector parses to exactly the block size. Paths come from the
 * KeystoreManager. Each failure is raised as an unchecked RuntimeException whose message says the
 * keystore may have been tampered with, and several failures are logged first.
 */
package com.brirenex.jasperserver.crypto;

import com.brirenex.jasperserver.crypto.conf.EncConf;
import com.brirenex.jasperserver.crypto.properties.EncBlockSize;
import com.brirenex.jasperserver.crypto.properties.InitializationVector;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

public class KeystoreValidator {

    /**
     * The logger is named after KeystoreManager, so these messages appear under that class's log
     * category.
     */
    private static final @NonNull @UnknownKeyFor @Initialized Logger logger = LogManager.getLogger(KeystoreManager.class);
    public static final @NonNull @UnknownKeyFor @Initialized String KEYSTORE_MAY_HAVE_BEEN_TAMPERED_WITH = "Keystore may have been tampered with.";

    private @NonNull @UnknownKeyFor @Initialized KeystoreManager manager;
    private @NonNull @UnknownKeyFor @Initialized JrsKeystore keystore;

    public KeystoreValidator(@NonNull @UnknownKeyFor @Initialized KeystoreManager manager) {
        this.manager = manager;
        // The keystore is fetched from the manager once, here, and then reused by every check.
        this.keystore = manager.getKeystore(null);
    }

    public KeystoreValidator(@NonNull @UnknownKeyFor @Initialized JrsKeystore keystore, @NonNull @UnknownKeyFor @Initialized KeystoreManager manager) {
        this.manager = manager;
        this.keystore = keystore;
    }

    /**
     * Key and IV checks for each configuration run before the permission check; the first
     * exception thrown inside forEach stops the remaining configurations and skips the permission
     * check.
     */
    public void validatedKeystore() throws @NonNull @UnknownKeyFor @Initialized Exception {
        keystore.getEncryptionConfiguration().stream()
                .map(conf -> Pair.of(keystore.getKey(conf.getConfId()), conf))
                .forEach(keyConf -> {
                    KeyProperties keyProps = keyConf.getValue().toProps();
                    validatedKey(keyConf.getKey(), keyProps);
                    EncryptionProperties encProps = keyConf.getValue().toEncProps();
                    // A missing block size becomes 0, so any IV that parses to one or more bytes
                    // then fails the length check.
                    int blockSize = encProps.getBlockSize() != null ? encProps.getBlockSize().intValue() : 0;
                    validatedIV(encProps.getInitializationVector(), blockSize);
                });
        checkFilePermissions();
    }

    public void checkFilePermissions() throws @NonNull @UnknownKeyFor @Initialized Exception {
        // Only a value that equals "false" after trimming, ignoring case, turns the check off; for
        // example " FALSE " disables it, while a missing property or "no" keeps it on.
        Optional<String> permsFlag = keystore.getEncryptionProperty("keystore.validator.check.permissions").map(String::trim);
        if (!permsFlag.isPresent() || !"false".equalsIgnoreCase(permsFlag.get())) {
            // Each path is checked only if the manager has one, so a null properties path does not
            // stop the keystore path from being checked.
            if (manager.getPropertiesPath() != null) {
                CryptoUtil.checkPermissions(manager.getPropertiesPath(), false);
            }

            if (manager.getKeystorePath() != null) {
                CryptoUtil.checkPermissions(manager.getKeystorePath(), false);
            }
        }

    }

    public void validatedKey(@NonNull @UnknownKeyFor @Initialized EncConf conf) throws @NonNull @UnknownKeyFor @Initialized RuntimeException {
        Key key;
        try {
            // Any failure while recovering the key is turned into a logged RuntimeException that
            // names the configured alias.
            key = keystore.getKey(conf);
        } catch (Exception e) {
            String msg = String.format("Failed to recover the key using alias '%s'. %s", conf.getAlias().key(), KEYSTORE_MAY_HAVE_BEEN_TAMPERED_WITH);
            logger.error(msg);
            throw new RuntimeException(msg);
        }
        // An absent key gets its own message and is not logged; a present key goes on to the
        // algorithm and length checks.
        if (key == null) {
            throw new RuntimeException(String.format("Missing key. Key expected under alias '%s'", conf.getAlias().toString()));
        } else {
            validatedKey(key, conf.toProps());
        }
    }

    protected void validatedIV(@NonNull @UnknownKeyFor @Initialized InitializationVector iv, @NonNull @UnknownKeyFor @Initialized EncBlockSize blockSize) {
        // If the IV, the block size or its value is missing, the method returns without checking
        // anything.
        if (iv == null || blockSize == null || blockSize.value() == null) {
            return;
        }
        validatedIV(iv.value(), blockSize.value().intValue());
    }

    public void validatedIV(@Nullable @UnknownKeyFor @Initialized String iv, @NonNull @UnknownKeyFor @Initialized int blockSize) {
        // A null or empty IV means none is configured, so there is nothing to compare.
        if (iv == null || iv.isEmpty()) {
            return;
        }
        byte[] bytes = CryptoUtil.parse(iv);
        // For example, with a block size of 16, an IV that parses to 12 bytes is logged and
        // rejected.
        if (bytes.length != blockSize) {
            String msg = String.format("Initialization vector '%s' must have length of block size %d, %s", iv, blockSize, KEYSTORE_MAY_HAVE_BEEN_TAMPERED_WITH);
            logger.error(msg);
            throw new RuntimeException(msg);
        }
    }

    protected void validatedKey(@NonNull @UnknownKeyFor @Initialized Key key, @NonNull @UnknownKeyFor @Initialized KeyProperties props) throws @NonNull @UnknownKeyFor @Initialized RuntimeException {
        // The comparison is exact and case-sensitive, so a configured "aes" does not match a key
        // whose algorithm is "AES".
        if (!Objects.equals(key.getAlgorithm(), props.getKeyAlg())) {
            throw new RuntimeException(new InvalidAlgorithmParameterException(String.format("Actual key algorithm doesn't match to the configured '%s. %s' algorithm", props.getKeyAlg(), KEYSTORE_MAY_HAVE_BEEN_TAMPERED_WITH)));
        }
        // Rejects keys whose encoding is an empty array, which would leave nothing to encrypt
        // with.
        if (key.getEncoded().length == 0) {
            throw new RuntimeException(String.format("Missing encoded key value (0 bytes). %s", KEYSTORE_MAY_HAVE_BEEN_TAMPERED_WITH));
        }
    }

}
