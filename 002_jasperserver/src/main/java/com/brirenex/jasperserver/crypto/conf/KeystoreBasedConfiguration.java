/*
 * Holds the keys of a JCA keystore as Secret objects in a map keyed by lower-cased alias, and
 * exposes them through the AbstractConfiguration hooks. Loading replaces the map: each alias gets
 * its password from Defaults (or an empty one) and becomes a Secret that reads the key from the
 * keystore under a read lock each time it is fetched. Adding or clearing a property changes both
 * the keystore and the map. Saving writes only the keystore, and the Reader/Writer forms pass text
 * through ISO-8859-1. The getKey/getKeyPair lookups go through getProperty and the conversion
 * handler.
 */
package com.brirenex.jasperserver.crypto.conf;

import com.brirenex.jasperserver.crypto.CertificateProperties;
import com.brirenex.jasperserver.crypto.CryptoUtil;
import com.brirenex.jasperserver.crypto.JcaKeystore;
import com.brirenex.jasperserver.crypto.KeystoreAdapter;
import com.brirenex.jasperserver.crypto.properties.CertificateSignatureAlgorithm;
import com.brirenex.jasperserver.crypto.properties.CertificateX509DirName;
import com.brirenex.jasperserver.crypto.properties.KeyAlias;
import com.brirenex.jasperserver.crypto.properties.KeyPasswd;
import com.brirenex.jasperserver.crypto.properties.Property;
import com.brirenex.jasperserver.crypto.utils.ReaderInputStream;
import com.brirenex.jasperserver.crypto.utils.WriterOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.configuration2.AbstractConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.ex.ConfigurationRuntimeException;
import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A Configuration that holds a Java keystore. It interacts with the keystore and provides
 * conversion capabilities between properties and keystore key entries.
 *
 * This class holds the set of the keys held in the keystore (together with their password)
 * and provides read/write access to the data through the AbstractConfiguration.
 *
 * Password and keystore instance can be retrieved and changed using getter/setters.
 *
 * This Configuration manages the values on a local basis, so all the operations in the parent
 * class are not used.
 */
public class KeystoreBasedConfiguration<K extends JcaKeystore, T extends Configuration> extends AbstractConfiguration
        implements KeystoreConfiguration, Cloneable, FileBasedConfiguration {
    private static final Logger LOG =
            LogManager.getLogger("com.brirenex.jasperserver.crypto.KeystoreManager(Initialization)");

    /**
     * ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the binary keystore data
     * survives the Reader/Writer bridges in read and write unchanged.
     */
    public static final String ENCODING = "ISO-8859-1";
    /**
     * Backing store; every entry in secrets is expected to have a matching entry here under the
     * Secret's alias.
     */
    private K keystore;
    /**
     * Raw password value; getPassword turns it into the char[] used for load and store.
     */
    private String password = "";
    /**
     * Lower-cased alias to Secret; the LinkedHashMap keeps insertion order, so getKeysInternal
     * returns aliases in load or insert order.
     */
    private Map<String, Secret> secrets;

    /**
     * Wraps a new JCEKS java.security.KeyStore, which is not yet loaded, so read must run before
     * entries are used; the cast to K is unchecked.
     */
    public KeystoreBasedConfiguration() throws KeyStoreException {
        this.keystore = (K) new KeystoreAdapter(java.security.KeyStore.getInstance("jceks"));
        this.secrets = new LinkedHashMap<>();
    }

    public KeystoreBasedConfiguration(K keystore) {
        this.keystore = keystore;
        this.secrets = new LinkedHashMap<>();
    }

    public K getKeystore() {
        return keystore;
    }

    /**
     * Only the keystore reference is replaced; secrets still holds the entries registered against
     * the previous store.
     */
    public void setKeystore(K keystore) {
        this.keystore = keystore;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The subset view wraps this keystore in a KeystoreSubset scoped to the organization and
     * starts with its own empty secrets map.
     */
    @Override
    public @NonNull KeystoreBasedConfiguration subset(String organization) {
        return new KeystoreBasedSubsetConfiguration(this, organization);
    }

    @Override
    protected @Nullable Object getPropertyInternal(String key) {
        // Lookup is case-insensitive because every key is lower-cased on insert; an unknown alias
        // gives null.
        return secrets.get(key.toLowerCase());
    }

    /**
     * Accepts Secret.KeyPair, Secret.Key, java.security.KeyPair or java.security.Key. The raw JCA
     * types are wrapped in a Secret whose supplier just returns the given value, and null or any
     * other type raises RuntimeException naming the type ("null" for null).
     */
    @Override
    protected void addPropertyDirect(String key, Object value) {
        KeyAlias keyAlias = new KeyAlias(key);
        // The key password property is resolved for this alias with an empty default, using the
        // configuration's interpolator and decoder.
        KeyPasswd keyPasswd = (KeyPasswd) new KeyPasswd(keyAlias, "").resolve(getInterpolator(), getConfigurationDecoder());

        if (value instanceof Secret.KeyPair) {
            // An empty chain makes setKeyEntryInternal build a certificate from the configured
            // directory name and signature algorithm.
            setKeyEntryInternal((Secret.KeyPair) value, new Certificate[0]);
        } else if (value instanceof Secret.Key) {
            setKeyEntryInternal((Secret.Key) value);
        } else if (value instanceof java.security.KeyPair) {
            setKeyEntryInternal(new Secret.KeyPair(keyAlias, keyPasswd, (alias, passwd) -> (java.security.KeyPair) value),
                    new Certificate[0]);
        } else if (value instanceof java.security.Key) {
            setKeyEntryInternal(new Secret.Key(keyAlias, keyPasswd, (alias, passwd) -> (java.security.Key) value));
        } else {
            throw new RuntimeException(
                    String.format("Unsupported secret key type '%s'", Optional.ofNullable(value).map(v -> v.getClass().getSimpleName()).orElse("null")));
        }
    }

    @Override
    protected boolean isEmptyInternal() {
        return secrets.isEmpty();
    }

    @Override
    protected boolean containsKeyInternal(String key) {
        // Takes the configuration read lock so the check cannot interleave with a concurrent
        // write.
        beginRead(false);
        try {
            return secrets.containsKey(key.toLowerCase());
        } finally {
            endRead();
        }
    }

    @Override
    protected void clearPropertyDirect(String key) {
        // The entry is deleted from the keystore before the map, so a KeyStoreException leaves the
        // map unchanged; it is rethrown as RuntimeException.
        beginWrite(false);
        try {
            Secret secret = secrets.get(key.toLowerCase());
            if (secret != null) {
                keystore.deleteEntry(secret.getAlias().toString());
                secrets.remove(key.toLowerCase());
            }
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        } finally {
            endWrite();
        }
    }

    @Override
    protected Iterator<String> getKeysInternal() {
        // Iterates the live key set, so callers see lower-cased aliases.
        return secrets.keySet().iterator();
    }

    @Override
    protected int sizeInternal() {
        return secrets.size();
    }

    /**
     * The copy shares the same keystore instance, so keystore changes made through either object
     * are visible in both.
     */
    @Override
    public Object clone() {
        try {
            KeystoreBasedConfiguration copy = (KeystoreBasedConfiguration)super.clone();
            copy.keystore = this.keystore;
            // LinkedHashMap is a HashMap, so this clone is a shallow copy that keeps order; the
            // Secret objects themselves are shared.
            copy.secrets = (Map)((HashMap)this.secrets).clone();
            copy.cloneInterpolator(this);
            return copy;
        } catch (CloneNotSupportedException cex) {
            throw new ConfigurationRuntimeException(cex);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [keystore=" + this.keystore + "]";
    }

    @Override
    public void read(Reader in) throws ConfigurationException, IOException {
        // Characters are turned back into bytes with ENCODING and passed to read(InputStream).
        try (ReaderInputStream stream = new ReaderInputStream(in, ENCODING)) {
            read(stream);
        }
    }

    @Override
    public void write(Writer out) throws ConfigurationException, IOException {
        // Bytes from write(OutputStream) are emitted as ISO-8859-1 characters, one per byte.
        try (WriterOutputStream os  = new WriterOutputStream(out, Charset.forName(ENCODING))) {
            write(os);
        }
    }

    /**
     * A value still in the form "${...}" is an unresolved placeholder and is treated as empty;
     * otherwise the configuration decoder, if set, decodes it. For example, "${ks.pass}" gives an
     * empty array, and "abc" with no decoder gives {'a','b','c'}.
     */
    protected char[] getPassword() {
        String pwd = password;
        if (pwd.startsWith("${") && pwd.endsWith("}"))
            pwd = "";
        String decoded = getConfigurationDecoder() == null ? pwd : getConfigurationDecoder().decode(pwd);
        return decoded.toCharArray();
    }

    public void read(InputStream in) throws ConfigurationException, IOException {
        try {
            // This replaces the keystore contents, so the secrets of an earlier load go too.
            secrets.clear();
            // The keystore is opened with the password from getPassword.
            keystore.load(in, getPassword());
            AliasIterator iterator = new AliasIterator(keystore, null);
            iterator.forEachRemaining(keyAlias -> {
                        // A matching Defaults entry supplies the key password property; otherwise
                        // an empty KeyPasswd for the alias is resolved through the interpolator
                        // and decoder.
                        Optional<EncConf> conf = Defaults.find(keyAlias.value());
                        KeyPasswd keyPasswd = (KeyPasswd) conf.map(EncConf::getPasswd)
                                .orElseGet(() -> new KeyPasswd(keyAlias, ""))
                                .resolve(getInterpolator(), getConfigurationDecoder());
                        Key key;
                        try {
                            // The key is read here only to look at its algorithm; if it cannot be
                            // recovered, the alias is logged and skipped (the return acts as
                            // continue) instead of failing the whole load.
                            key = keystore.getKey(keyAlias.value(), keyPasswd.value().toCharArray());
                        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
                            LOG.warn(String.format("Failed to retrieve key using %s using provided config",
                                            keyAlias.value()),
                                    e);
                            return;
                        }
                        // RSA keys are registered as key pairs and all others as single keys. The
                        // Secret keeps a supplier instead of the key, so each fetch reads the
                        // keystore again under the read lock.
                        secrets.put(keyAlias.value().toLowerCase(),
                                "RSA".equalsIgnoreCase(key.getAlgorithm()) ?
                                        new Secret.KeyPair(keyAlias, keyPasswd, (aliasProp, passwordProp) -> {
                                            beginRead(false);
                                            try {
                                                return getKeyPairDirect(aliasProp.value(), passwordProp.value());
                                            } finally {
                                                endRead();
                                            }
                                        }) :
                                        new Secret.Key(keyAlias, keyPasswd, (aliasProp, passwordProp) -> {
                                            beginRead(false);
                                            try {
                                                return getKeyDirect(aliasProp.value(), passwordProp.value());
                                            } finally {
                                                endRead();
                                            }
                                        })
                        );
                    }
            );
        } catch (EOFException e) {
            // Empty keystore, init also the inner keystore
            try {
                // Running out of input during load is taken as an empty keystore, and the
                // no-argument load initialises an empty store so later setKeyEntry calls work.
                keystore.load();
            } catch (NoSuchAlgorithmException | CertificateException ex) {
                throw new ConfigurationException("Unable init the keystore", ex);
            }
        } catch (Exception e) {
            // Any other failure is wrapped; secrets was already cleared, so the map stays empty
            // after a failed load.
            throw new ConfigurationException("Unable to load the keystore", e);
        }
    }

    public void write(OutputStream out) throws ConfigurationException, IOException {
        try {
            // The whole keystore is stored with the current password; the secrets map is not
            // consulted.
            keystore.store(out, getPassword());
        } catch (KeyStoreException | NoSuchAlgorithmException |CertificateException e) {
            throw new ConfigurationException("Failed to store the keystore", e);
        }
    }

    protected boolean containsAliasInternal(String alias) throws KeyStoreException {
        // The alias is matched exactly as given while map keys are lower-cased, so only a
        // lower-cased alias can match.
        return secrets.containsKey(alias);
    }

    /**
     * Rejects a Secret whose alias has a blank confId. It writes only when the Secret reports a
     * value present, storing the secret key with no certificate chain, and registers it under the
     * lower-cased alias.toString().
     */
    public void setKeyEntryInternal(Secret.Key key) {
        if (StringUtils.isBlank(key.getAlias().confId())) throw new IllegalStateException("Invalid alias");
        key.ifPresent(theKey -> {
            try {
                // A missing password property becomes an empty char[], which is what the keystore
                // entry is protected with.
                char[] password = Optional.ofNullable(theKey.getPasswd())
                        .map(Property::value)
                        .map(String::toCharArray)
                        .orElse(new char[0]);
                Key keyValue = theKey.get();
                KeyAlias alias = theKey.getAlias();
                keystore.setKeyEntry(alias.toString(), keyValue, password, null);
                this.secrets.put(alias.toString().toLowerCase(), theKey);
            } catch (KeyStoreException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Runs under the write lock and requires a non-blank confId. The supplied chain is used when
     * it is non-empty; otherwise one certificate is built, so every key pair entry carries at
     * least one certificate, which getKeyPairDirect needs to recover the public key.
     */
    public void setKeyEntryInternal(Secret.KeyPair keyPair, @Nullable Certificate @NonNull [] chain) {
        if (StringUtils.isBlank(keyPair.getAlias().confId())) throw new IllegalStateException("Invalid alias");
        beginWrite(false);
        try {
            keyPair.ifPresent(theKeyPair -> {
                java.security.KeyPair theValue = theKeyPair.get();
                PrivateKey key = theValue.getPrivate();
                Certificate[] certs;
                if (chain != null && chain.length != 0) {
                    certs = chain;
                } else {
                    // No chain given: build a certificate from the configured directory name and signature algorithm
                    CertificateProperties certProps = new CertificateProperties(
                            (CertificateX509DirName) KeystoreEnc.CERTIFICATE_X509_DIR_NAME
                                    .resolve(getInterpolator(), getConfigurationDecoder()).value(),
                            (CertificateSignatureAlgorithm) KeystoreEnc.CERTIFICATE_SIGNATURE_ALG
                                    .resolve(getInterpolator(), getConfigurationDecoder()).value());
                    // The certificate is created from the pair's keys with the resolved directory
                    // name and signature algorithm.
                    certs = new Certificate[]{CryptoUtil.createCertificate(theValue,
                            certProps.getDirName(), certProps.getSignAlg())
                    };
                }

                try {
                    char[] password = Optional.ofNullable(theKeyPair.getPasswd())
                            .map(Property::value)
                            .map(String::toCharArray)
                            .orElse(new char[0]);
                    KeyAlias alias = theKeyPair.getAlias();
                    keystore.setKeyEntry(alias.toString(), key, password, certs);
                    // Registered under the lower-cased confId, so later lookups use the
                    // configuration id.
                    this.secrets.put(alias.confId().toLowerCase(), theKeyPair);
                } catch (KeyStoreException e) {
                    throw new RuntimeException(e);
                }
            });
        } finally {
            endWrite();
        }
    }

    @Override
    public @Nullable Secret<Key> getKey(String confId) {
        // A stored key pair is adapted to a Key secret that yields its private key, or null when
        // the pair has no value.
        Object value = getProperty(confId);
        try {
            if (value instanceof Secret.KeyPair) {
                Secret.KeyPair keyPair = (Secret.KeyPair)value;
                value = new Secret.Key(keyPair.getAlias(), keyPair.getPasswd(),
                        (alias, keyPasswd) -> keyPair.isPresent() ? keyPair.get().getPrivate() : null);
            }
            // The conversion handler turns the stored value into Secret.Key; a ConversionException
            // is rethrown naming the id and target class, keeping the original cause.
            return getConversionHandler().to(value, Secret.Key.class, this.getInterpolator());
        } catch (ConversionException cex) {
            throw new ConversionException(
                    String.format("Key '%s' cannot be converted to class %s.", confId, Secret.Key.class.getName()), cex.getCause());
        }
    }

    @Override
    public @Nullable Secret<Key> getKey(String confId, Secret.Key defaultValue) {
        // Unlike the single-argument form, a stored key pair is not adapted here; a null
        // conversion result falls back to defaultValue.
        Object value = getProperty(confId);
        try {
            return ObjectUtils
                    .defaultIfNull(getConversionHandler().to(value, Secret.Key.class, this.getInterpolator()),
                    defaultValue);
        } catch (ConversionException cex) {
            throw new ConversionException(
                    String.format("Key '%s' cannot be converted to class %s.", confId, Secret.Key.class.getName()), cex.getCause());
        }
    }

    @Override
    public @Nullable Secret<Key> getKey(@NonNull String id, String password) {
        // The found secret is returned with the given password applied; an absent one gives null.
        beginRead(false);
        try {
            Secret<Key> key = this.getKey(id);
            return key != null ? key.withPassword(password) : null;
        } finally {
            endRead();
        }
    }

    /*
    * This method does not verify the configuration of the key password. Direct access only
    * */
    protected java.security.@NonNull Key getKeyDirect(@NonNull String keyAlias, @Nullable String keyPasswd) {
        // A null password becomes an empty char[]; checked keystore errors are rethrown unchecked.
        char[] password = Optional.ofNullable(keyPasswd).map(String::toCharArray).orElse(new char[0]);
        try {
            return keystore.getKey(keyAlias, password);
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Secret.@NonNull KeyPair getKeyPair(@NonNull String confId) {
        // The stored value goes through the conversion handler as Secret.KeyPair, and conversion
        // errors are rethrown naming the id.
        Object value = getProperty(confId);
        try {
            return getConversionHandler().to(value, Secret.KeyPair.class, this.getInterpolator());
        } catch (ConversionException cex) {
            throw new ConversionException(
                    String.format("Key '%s' cannot be converted to class %s.", confId, Secret.KeyPair.class.getName()), cex.getCause());
        }
    }

    @Override
    public @Nullable Secret<KeyPair> getKeyPair(String confId, Secret.KeyPair defaultValue) {
        // A null conversion result falls back to defaultValue.
        Object value = getProperty(confId);
        try {
            return ObjectUtils
                    .defaultIfNull(getConversionHandler().to(value, Secret.KeyPair.class, this.getInterpolator()),
                            defaultValue);
        } catch (ConversionException cex) {
            throw new ConversionException(
                    String.format("Key '%s' cannot be converted to class %s.", confId, Secret.Key.class.getName()), cex.getCause());
        }
    }

    @Override
    public @NonNull Secret<KeyPair> getKeyPair(@NonNull String confId, String password) {
        // The found pair is returned with the given password applied, under the read lock.
        beginRead(false);
        try {
            Secret<KeyPair> key = this.getKeyPair(confId);
            return key != null ? key.withPassword(password) : null;
        } finally {
            endRead();
        }
    }

    /**
     * This method does not verify the configuration of the key password. Direct access only
     */
    protected java.security.@NonNull KeyPair getKeyPairDirect(@NonNull String keyAlias, @Nullable String keyPasswd) {
        // A null password becomes an empty char[], matching how setKeyEntryInternal protects
        // entries without a password.
        char[] password = Optional.ofNullable(keyPasswd).map(String::toCharArray).orElse(new char[0]);
        try {
            // The entry is read as a private key entry; a missing alias gives null.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keystore.getEntry(keyAlias,
                    new KeyStore.PasswordProtection(password));
            if (privateKeyEntry == null) return null;
            Certificate certificate = privateKeyEntry.getCertificate();
            // The public half comes from the entry's first certificate, so the pair can only be
            // rebuilt for entries stored with a certificate.
            return new KeyPair(certificate.getPublicKey(), privateKeyEntry.getPrivateKey());
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableEntryException e) {
            throw new RuntimeException(e);
        }
    }
}
