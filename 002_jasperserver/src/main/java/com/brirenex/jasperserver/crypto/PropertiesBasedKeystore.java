/*
 * Keeps encryption keys and key pairs as configuration properties. The secret objects go into the
 * in-memory keystore of type T, while their alias, password, algorithm, size and optional settings
 * are written as strings into persistedProperties. All lookups read through a KeyConfiguration
 * built over the read-only view. Generate methods create a secret with the JrsKeystore static
 * helpers, store it through setKey or setKeyPair, then call save(), which hands persistence to the
 * KeystoreManager. Writers lock persistedProperties before keystore and unlock them in reverse
 * order. Configurations resolve first from Defaults, then fall back to a plain configuration whose
 * alias property exists.
 */
package com.brirenex.jasperserver.crypto;

import com.brirenex.jasperserver.crypto.conf.ConfigurationEncoder;
import com.brirenex.jasperserver.crypto.conf.Defaults;
import com.brirenex.jasperserver.crypto.conf.EncConf;
import com.brirenex.jasperserver.crypto.conf.KeyConfiguration;
import com.brirenex.jasperserver.crypto.conf.KeystoreConfiguration;
import com.brirenex.jasperserver.crypto.conf.KeystoreEnc;
import com.brirenex.jasperserver.crypto.conf.Secret;
import com.brirenex.jasperserver.crypto.conf.decoder.BaseDecoder;
import com.brirenex.jasperserver.crypto.properties.EncProperty;
import com.brirenex.jasperserver.crypto.properties.KeyAlgorithm;
import com.brirenex.jasperserver.crypto.properties.KeyAlias;
import com.brirenex.jasperserver.crypto.properties.KeyPasswd;
import com.brirenex.jasperserver.crypto.properties.KeySize;
import com.brirenex.jasperserver.crypto.properties.Property;
import com.brirenex.jasperserver.crypto.utils.SuffixKeysIterator;

import java.security.Key;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.AbstractConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ConfigurationDecoder;
import org.apache.commons.configuration2.sync.LockMode;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Represents keystore as a set of configuration properties
 * **/
public class PropertiesBasedKeystore<T extends KeystoreConfiguration> implements JrsKeystore {
    private static final Logger LOG = LogManager.getLogger(PropertiesBasedKeystore.class);

    /**
     * Read side: every contains and get lookup in this class goes through this wrapper over the
     * read-only view, not through persistedProperties.
     */
    private KeyConfiguration keyConfiguration;
    /**
     * Write side: property values are set and cleared here as strings, and its decoder supplies
     * the optional password encoder.
     */
    private Configuration persistedProperties;

    //TODO: Substitute with a Map alias to Secret (incl. KeyPair)
    private T keystore;
    /**
     * Receives save() calls; this class persists nothing itself beyond setting properties.
     */
    private KeystoreManager manager;

    public PropertiesBasedKeystore(KeystoreManager manager,
                                   Configuration readOnlyView,
                                   Configuration persistedProperties,
                                   T keystore){
        this.manager = manager;
        this.keyConfiguration = new KeyConfiguration(readOnlyView);
        this.persistedProperties = persistedProperties;
        this.keystore = keystore;
    }

    @Override
    public Key generateSecret(KeyProperties keyProps, boolean override) {
        Objects.requireNonNull(keyProps);
        // Without override, an alias is rejected if it exists as given or in its KeyAlias.nameOf
        // form; with override, existing properties are overwritten.
        if(!override && (containsAlias(keyProps.getKeyAlias())
                || keyConfiguration.containsKey(keyProps.getKeyAlias())
                || keyConfiguration.containsKey(KeyAlias.nameOf(keyProps.getKeyAlias())))){
            throw new RuntimeException(String.format("Key with alias '%s' is already present",keyProps.getKeyAlias()));
        }
        // Failures from generation, from setKey and from save all land here, so the message names
        // size and algorithm even when storage failed.
        try {
            Key key = JrsKeystore.generateSecret(keyProps);
            setKey(key, keyProps);
            save();
            return key;
        }catch (Exception e){
            String message = String.format("Failed to generate %d bit key using '%s' algorithm", keyProps.getKeySize(), keyProps.getKeyAlg());
            LOG.error(message);
            throw new RuntimeException(message, e);
        }
    }

    @Override
    public KeyPair generateKeyPair(KeyProperties keyProps, boolean override) {
        Objects.requireNonNull(keyProps);
        if(!override && (containsAlias(keyProps.getKeyAlias())
                || keyConfiguration.containsKey(keyProps.getKeyAlias())
                || keyConfiguration.containsKey(KeyAlias.nameOf(keyProps.getKeyAlias())))){
            throw new RuntimeException(String.format("Key pair with alias '%s' is already present",keyProps.getKeyAlias()));
        }
        try{
            KeyPair keyPair = JrsKeystore.generateKeyPair(keyProps);
            setKeyPair(keyPair, keyProps);
            save();
            return keyPair;
        }catch (Exception e){
            String message = String.format("Failed to generate '%s' key pair of size %d", keyProps.getKeyAlg(), keyProps.getKeySize());
            LOG.error(message);
            throw new RuntimeException(message,e);
        }
    }

    @Override
    public void setProperty(@NonNull Property<?> prop) {
        // A null value is skipped, leaving any existing property unchanged rather than clearing
        // it.
        if(prop.value() == null) return;
        persistedProperties.setProperty(prop.key(), prop.value().toString());
    }

    @Override
    public Key getKey(String confId) {
        Objects.requireNonNull(confId);
        EncConf conf = getEncryptionConfiguration(confId);
        // A configuration is a link when its id differs, ignoring case, from its alias value. For
        // example, id "foo" with alias "bar" is fetched from keystore by "bar" and its password,
        // while id "foo" with alias "FOO" is read from keyConfiguration by id.
        boolean isLink = !conf.getConfId().equalsIgnoreCase(conf.getAlias().value());

        Optional<Secret<?>> key = isLink?
                Optional.ofNullable(keystore.getKey(conf.getAlias().value(), conf.getPasswd().value())):
                Optional.ofNullable(keyConfiguration.getKey(confId));

        // For a key pair only the private half is returned; an absent secret becomes an
        // IllegalStateException naming the configuration.
        return key.map(k -> {
                    if(k instanceof Secret.KeyPair) return ((Secret.KeyPair)k).get().getPrivate();
                    else return ((Secret.Key)k).get();
                })
                .orElseThrow(() -> new IllegalStateException(String.format("No valid key alias or key present for %s configuration.", confId)));
    }

    @Override
    public KeyPair getKeyPair(String confId) {
        Objects.requireNonNull(confId);
        EncConf conf = getEncryptionConfiguration(confId);
        boolean isLink = !conf.getConfId().equalsIgnoreCase(conf.getAlias().value());

        // Only a KeyPair secret passes the filter, so a configuration holding a plain key fails
        // with the same IllegalStateException as a missing one.
        return Optional.ofNullable(isLink?
                       keystore.getKeyPair(conf.getAlias().value(), conf.getPasswd().value()):
                       keyConfiguration.getProperty(confId)).filter(Secret.KeyPair.class::isInstance)
                .map(Secret.KeyPair.class::cast)
                .map(Secret::get)
                .orElseThrow(() -> new IllegalStateException(String.format("No valid key alias or key present for %s configuration.", confId)));
    }

    /**
     * An encoder is available only when the decoder is a BaseDecoder; otherwise passwords go
     * through unencoded. The cast throws ClassCastException if persistedProperties is not an
     * AbstractConfiguration.
     */
    private Optional<ConfigurationEncoder> getEncoder(){
        ConfigurationDecoder decoder = ((AbstractConfiguration) persistedProperties).getConfigurationDecoder();
        return decoder instanceof BaseDecoder?
                Optional.ofNullable(((BaseDecoder) decoder).getDefaultEncoder()):
                Optional.empty();
    }

    @Override
    public void addKey(Key secretKey, EncConf conf) {
        Secret.Key key = Secret.of(secretKey, conf);
        // Lock order matches every other writer here: persistedProperties first, then keystore,
        // released in reverse.
        persistedProperties.lock(LockMode.WRITE);
        keystore.lock(LockMode.WRITE);
        try {
            //non-persisted properties
            keystore.setProperty(key.getAlias().confId(),key);
            // When an encoder exists, it is applied to the password through withPassword before
            // the password property is written below.
            getEncoder().ifPresent(encoder -> key.withPassword(key.getPasswd().of(encoder.encode(key.getPasswd().value()))));
            //keystore properties
            setKeyProperties(key.getAlias(), key.getPasswd(), conf.getKeyAlgorithm(), conf.getKeySize());
            // Optional properties from the configuration are written separately; any with a null
            // value are skipped. Unlike setKey, no save() follows, so persisting is left to the
            // caller.
            setKeyProperties(Secret.optionalKeyProperties(conf));
        }finally {keystore.unlock(LockMode.WRITE);persistedProperties.unlock(LockMode.WRITE);}
    }

    @Override
    public KeyAlias setKey(@NonNull Key secretKey, @NonNull KeyProperties ksProps){
       Objects.requireNonNull(secretKey);
       Objects.requireNonNull(ksProps);
       try {
           Secret.Key key = Secret.of(secretKey, ksProps);

           //update keystore
           persistedProperties.lock(LockMode.WRITE);
           keystore.lock(LockMode.WRITE);
           try {
               //non-persisted properties
               keystore.setProperty(key.getAlias().confId(), key);

               //keystore properties
               getEncoder().ifPresent(encoder -> key.withPassword(key.getPasswd().of(encoder.encode(key.getPasswd().value()))));
               // Property names for password, algorithm and size come from the matching Defaults
               // entry, or from a plain configuration built on the key's alias; the values come
               // from the key and ksProps.
               EncConf conf = Defaults.find(key.getAlias().confId()).orElseGet(() -> EncConf.plain(key::getAlias).build());
               setKeyProperties(
                       key.getAlias(),
                       new KeyPasswd(conf.getPasswd().key(), key.getPasswd().value()),
                       new KeyAlgorithm(conf.getKeyAlgorithm().key(), ksProps.getKeyAlg()),
                       new KeySize(conf.getKeySize().key(), ksProps.getKeySize()));
               setKeyProperties(Secret.optionalKeyProperties(ksProps, key.getAlias()));
           } finally {
               keystore.unlock(LockMode.WRITE);
               persistedProperties.unlock(LockMode.WRITE);
           }

           // Saving happens after both locks are released.
           save();
           return key.getAlias();
       }catch(Exception e){
           throw new RuntimeException("Unable to write key " + ksProps.getKeyAlias(), e);
       }
    }

    @Override
    public void addKeyPair(KeyPair keyPair, EncConf conf){
        Secret.KeyPair key = Secret.KeyPair.of(keyPair, conf);
        persistedProperties.lock(LockMode.WRITE);
        keystore.lock(LockMode.WRITE);
        try {
            //non-persisted properties
            keystore.setProperty(key.getAlias().confId(),key);
            //keystore properties
            getEncoder().ifPresent(encoder -> key.withPassword(key.getPasswd().of(encoder.encode(key.getPasswd().value()))));
            setKeyProperties(key.getAlias(), key.getPasswd(), conf.getKeyAlgorithm(), conf.getKeySize());
            setKeyProperties(Secret.optionalKeyProperties(conf));
        } finally {keystore.unlock(LockMode.WRITE);persistedProperties.unlock(LockMode.WRITE);}
    }

    @Override
    public KeyAlias setKeyPair(@NonNull KeyPair keyPair, @NonNull KeyProperties ksProps){
        Objects.requireNonNull(keyPair);
        Objects.requireNonNull(ksProps);
        try{
            Secret.KeyPair key = Secret.of(keyPair, ksProps);

            //update keystore
            persistedProperties.lock(LockMode.WRITE);
            keystore.lock(LockMode.WRITE);
            try {
                //non-persisted properties
                keystore.setProperty(key.getAlias().confId(),key);
                //keystore properties
                getEncoder().ifPresent(encoder -> key.withPassword(key.getPasswd().of(encoder.encode(key.getPasswd().value()))));
                // Here the algorithm and size property names are derived from the alias itself,
                // not from a Defaults entry as in setKey.
                setKeyProperties(
                        key.getAlias(),
                        key.getPasswd(),
                        new KeyAlgorithm(key.getAlias(), ksProps.getKeyAlg()),
                        new KeySize(key.getAlias(), ksProps.getKeySize()));
                setKeyProperties(Secret.optionalKeyProperties(ksProps, key.getAlias()));
            } finally {keystore.unlock(LockMode.WRITE);persistedProperties.unlock(LockMode.WRITE);}

            save();
            return key.getAlias();
        }catch(Exception e){
            throw new RuntimeException("Unable to write a key pair under " + ksProps.getKeyAlias(), e);
        }
    }

    /**
     * Takes the write lock on persistedProperties itself, even when the caller already holds it.
     */
    protected void setKeyProperties(EncProperty<?>... props) {
        Configuration keystoreProperties = persistedProperties;
        keystoreProperties.lock(LockMode.WRITE);
        try{
            Arrays.stream(props).forEach(this::setKeystoreProperty);
        }finally {keystoreProperties.unlock(LockMode.WRITE);}
    }

    protected void setKeystoreProperty(@NonNull EncProperty<?> prop) {
        setKeystorePropertyIfNotNull(prop);
    }

    private void setKeystorePropertyIfNotNull(@NonNull EncProperty prop) {
        if(prop.value() == null) return;
        persistedProperties.setProperty(prop.key(),prop.value().toString());
    }

    @Override
    public boolean containsKey(String confId) {
        Objects.requireNonNull(confId);
        // Only conf ids listed in Defaults are accepted; any other id throws. The matching entry
        // gives the name of the alias property, whose value is then read.
        String aliasProp = Arrays.stream(Defaults.values()).filter(kc -> kc.value().getConfId().equals(confId))
                .map(Defaults::value)
                .map(EncConf::getAlias)
                .findFirst()
                .orElseThrow(() -> new RuntimeException(String.format("Unknown encryption configuration '%s'", confId)))
                .key();

        Optional<String> alias = getEncryptionProperty(aliasProp);
        // If the alias property has no value, alias.get() throws, and the wrapped message reports
        // the alias as null.
        try{
           return  keyConfiguration.containsKey(alias.get());
        }catch(Exception e){
            throw new RuntimeException(String.format("Unable to check if alias %s exists in the keystore", alias.orElse(null)),e);
        }
    }

    @Override
    public boolean containsAlias(String keyAlias) {
        Objects.requireNonNull(keyAlias);
        try{
            return keyConfiguration.containsKey(keyAlias);
        }catch(Exception e){
            throw new RuntimeException(String.format("Unable to check if alias %s exists in the keystore", keyAlias),e);
        }
    }

    @Override
    public   @Nullable Key getKey(@NonNull EncConf conf){
        // No link resolution here: the key is looked up directly by conf id, and null is returned
        // when absent.
        return Optional.ofNullable(keyConfiguration.getKey(conf.getConfId())).map(Secret::get).orElse(null);
    }

    @Override
    public @Nullable KeyPair getKeyPair(@NonNull EncConf conf) {
        return Optional.ofNullable(keyConfiguration.getKeyPair(conf.getConfId())).map(Secret::get).orElse(null);
    }

    @Override
    public @Nullable  Key getKey(@NonNull KeyProperties props){
        // The keystore is used only when both alias and password are set. Otherwise
        // keyConfiguration is searched by conf id, or by alias when conf id is null. For example,
        // alias "a" with no password and no conf id looks up "a".
        boolean byAliasAndPasswd = props.getKeyAlias() != null && props.getKeyPasswd() != null;
        Optional<Secret<Key>> key = Optional.ofNullable(
                byAliasAndPasswd?
                keystore.getKey(props.getKeyAlias(), props.getKeyPasswd()):
                keyConfiguration.getKey(ObjectUtils.defaultIfNull(props.getConfId(), props.getKeyAlias())));
        return key.map(Secret::get).orElse(null);
    }

    @Override
    public KeyPair getKeyPair(@NonNull KeyProperties props){
        boolean byAliasAndPasswd = props.getKeyAlias() != null && props.getKeyPasswd() != null;
        Optional<Secret<KeyPair>> keyPair = Optional.ofNullable(
                byAliasAndPasswd?
                keystore.getKeyPair(props.getKeyAlias(), props.getKeyPasswd()):
                keyConfiguration.getKeyPair(ObjectUtils.defaultIfNull(props.getConfId(), props.getKeyAlias())));
        return keyPair.map(Secret::get).orElse(null);
    }

    /**
     * The in-memory entry is cleared before the configuration is resolved, so an unknown id
     * removes it and then throws. The persisted properties cleared are the optional ones plus
     * password and alias; with three optional properties the array holds five. No save() is made.
     */
    public void deleteKey(@NonNull String confId){
        keystore.clearProperty(confId);
        EncConf conf = getEncryptionConfiguration(confId);

        @NonNull EncProperty<?>[] encProperties = Secret.optionalKeyProperties(conf);

        EncProperty[] props = Arrays.copyOf(encProperties, encProperties.length + 2);
        props[props.length - 2] = conf.getPasswd();
        props[props.length - 1] = conf.getAlias();

        clearKeystoreProperties(props);
    }

    private void clearKeystoreProperties(EncProperty<?>... props) {
        persistedProperties.lock(LockMode.WRITE);
        try {
            Arrays.stream(props).map(Property::key).forEach(persistedProperties::clearProperty);
        }finally {persistedProperties.unlock(LockMode.WRITE);}
    }

    @Override
    public EncryptionProperties getEncryptionProperties(@NonNull String confId) {
        Objects.requireNonNull(confId);

        // An id not in Defaults must have its alias property present, or the call throws; if
        // present, a plain configuration is read from keyConfiguration.
        return Defaults.find(confId).map(c -> c.from(keyConfiguration))
                .map(EncConf::toEncProps).orElseGet(() -> {
                    KeyAlias alias = new KeyAlias(confId);
                    if (!keyConfiguration.containsKey(alias.key())) {
                        throw new RuntimeException(String.format("Unknown encryption configuration '%s'", confId));
                    }
                    EncConf someConf = EncConf.plain(() -> new KeyAlias(confId)).build().from(keyConfiguration);
                    return someConf.toEncProps();
        });
    }

    @Override
    public List<EncConf> getEncryptionConfiguration(){
        // Maps each Defaults entry by its alias property name; Collectors.toMap throws if two
        // entries share one.
        Map<String,EncConf> confMap = Arrays.stream(Defaults.values()).map(Defaults::value).collect(
                    Collectors.toMap(c -> c.getAlias().key(), Function.identity()));

        List<EncConf> result = new ArrayList<>();
        // Every property ending in KeyAlias.SUFFIX yields one configuration: a Defaults entry when
        // its name matches, otherwise a plain one parsed from the key. Additions to confMap last
        // only for this call.
        SuffixKeysIterator.of(keyConfiguration, KeyAlias.SUFFIX).forEachRemaining(key -> {
            //case: properties were declared explicitly as a link
            EncConf conf = confMap.computeIfAbsent(key, theKey -> EncConf.plain(() ->KeyAlias.parse(theKey)).build());
            result.add(conf.from(keyConfiguration));
        });
        return result;

    }

    @Override
    public List<KeyProperties> getKeyProperties(){
            return getEncryptionConfiguration().stream()
                    .map(EncConf::toProps)
                    .collect(Collectors.toList());
    }

    @Override
    public EncConf getEncryptionConfiguration(@NonNull String confId){
        return Defaults.find(confId).map(c -> c.from(keyConfiguration)).orElseGet(() -> {
            KeyAlias alias = new KeyAlias(confId);
            if(!keyConfiguration.containsKey(alias.key())) {
                throw new RuntimeException(String.format("Unknown encryption configuration '%s'", confId));
            }
            return EncConf.plain(() -> new KeyAlias(confId)).build().from(this.keyConfiguration);
        });
    }

    @Override
    public KeyProperties getKeyProperties(@NonNull String confId){
        return getEncryptionConfiguration(confId).toProps();
    }


    @Override
    public Optional<String> getEncryptionProperty(@NonNull String name) {
        // The store password property name is refused regardless of case, with a SecurityException
        // instead of an empty result.
        if(KeystoreEnc.STORE_PASSWD.toString().equalsIgnoreCase(name)){
            throw new SecurityException("Property is not available or access is restricted");
        }
        return Optional.ofNullable(keyConfiguration.getString(name));
    }

    /**
     * Perform any operations such as persist to delegate keystore component
     * different from configuration engine
     * *
     **/
    public void save() {
        // Delegates to the manager; the setKey, setKeyPair and generate paths call this after
        // releasing their locks.
        manager.save();
    }
}
