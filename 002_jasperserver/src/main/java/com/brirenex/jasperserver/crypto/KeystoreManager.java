package com.brirenex.jasperserver.crypto;

import com.brirenex.jasperserver.crypto.conf.ConfigurationEncoder;
import com.brirenex.jasperserver.crypto.conf.ConsolePasswordLookup;
import com.brirenex.jasperserver.crypto.conf.Defaults;
import com.brirenex.jasperserver.crypto.conf.EncConf;
import com.brirenex.jasperserver.crypto.conf.KeystoreBasedConfiguration;
import com.brirenex.jasperserver.crypto.conf.KeystoreEnc;
import com.brirenex.jasperserver.crypto.conf.PlaintextPasswordsEnvironmentConfiguration;
import com.brirenex.jasperserver.crypto.conf.PlaintextPasswordsSystemConfiguration;
import com.brirenex.jasperserver.crypto.conf.TraceablePropertiesConfiguration;
import com.brirenex.jasperserver.crypto.conf.decoder.BaseDecoder;
import com.brirenex.jasperserver.crypto.properties.KeystoreVersion;
import com.brirenex.jasperserver.crypto.utils.KeystoreFileHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.combined.CombinedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.interpol.ConfigurationInterpolator;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Locates, creates and loads the keystore and its properties file, and hands out the keystore built
 * over them. The keystore file is in the folder named by the "ks" system property (the user's home
 * when unset), the properties file in the folder named by "ksp" (the keystore's folder when unset);
 * "kyp" may name a properties file whose values come last when settings are looked up.
 *
 * Settings are looked up in system properties, environment, the keystore's properties, the
 * keystore and the "kyp" file, in that order. Passwords among system properties and environment
 * are encoded on read and decoded where used; "${console:message}" asks for a value on the console.
 */
public class KeystoreManager {
    private static final Logger LOG = LogManager.getLogger(KeystoreManager.class.getName() + "(Initialization)");

    public static final @NonNull String KEYSTORE_FILE = ".jrsks";
    public static final @NonNull String PROPERTIES_FILE = ".jrsksp";

    /**
     * Replaced by getInstance whenever the system properties name other files.
     */
    private static @Nullable KeystoreManager instance;

    private Path keystorePath;
    private Path propertiesPath;
    private PropertiesConfiguration properties;
    private KeystoreBasedConfiguration<KeystoreAdapter, Configuration> keystoreConfig;
    private CompositeConfiguration view;
    private PropertiesBasedKeystore<KeystoreBasedConfiguration<KeystoreAdapter, Configuration>> keystore;
    private @Nullable Key passwordKey;

    /**
     * The shared manager of the locations the system properties name now; a new one is made when
     * they name others.
     */
    public static synchronized @NonNull KeystoreManager getInstance() {
        // Both paths are absolute, so a relative property value is compared after it is resolved
        // against the working directory.
        if (instance == null || !instance.keystorePath.equals(keystoreLocation())
                || !instance.propertiesPath.equals(propertiesLocation())) {
            instance = new KeystoreManager();
        }
        return instance;
    }

    /**
     * Opens the keystore of the locations the system properties name, creating its files and the
     * default keys on first use and migrating properties of an older keystore version.
     */
    public KeystoreManager() {
        // The provider is added only when absent, so building several managers registers it once.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        keystorePath = keystoreLocation();
        propertiesPath = propertiesLocation();
        try {
            // Empty files are created on first use so that both loads below find a file.
            createIfMissing(propertiesPath);
            createIfMissing(keystorePath);
            properties = new TraceablePropertiesConfiguration();
            new FileHandler(properties).load(propertiesPath.toFile());
            String initFile = System.getProperty(CryptoUtil.PROP_KYP);
            // When "kyp" is unset there is no extra source.
            Configuration initProperties = initFile == null ? null : new Configurations().properties(initFile);

            keystoreConfig = new KeystoreBasedConfiguration<>();
            // The decoder takes a supplier, not a key: until the keystore is loaded and holds the
            // password key, the supplier gives null and the encoder leaves values plain.
            BaseDecoder decoder = new BaseDecoder(this::getPasswordKey, Defaults.PasswordEncoderEnc.value().toEncProps());
            ConfigurationEncoder encoder = decoder.getDefaultEncoder();
            PlaintextPasswordsSystemConfiguration system = new PlaintextPasswordsSystemConfiguration();
            system.setConfigurationEncoder(encoder);
            PlaintextPasswordsEnvironmentConfiguration environment = new PlaintextPasswordsEnvironmentConfiguration();
            environment.setConfigurationEncoder(encoder);
            // This order is the lookup order; the first source that holds a key supplies its
            // value, and the "kyp" file goes last.
            List<Configuration> sources = new ArrayList<>(Arrays.asList(system, environment, properties, keystoreConfig));
            Optional.ofNullable(initProperties).ifPresent(sources::add);
            view = new CompositeConfiguration(sources);
            ConsolePasswordLookup console = new ConsolePasswordLookup();
            console.setConfigurationEncoder(encoder);
            // Values of the form "${console:message}" are asked for on the console and encoded
            // like other passwords.
            view.getInterpolator().registerLookup("console", console);
            // values are looked up with their placeholders resolved
            ConfigurationInterpolator interpolator = new ConfigurationInterpolator();
            // Placeholders resolve against the whole composite view, so a keystore setting may
            // refer to any source.
            interpolator.addDefaultLookup(view::getString);
            view.setConfigurationDecoder(decoder);
            properties.setConfigurationDecoder(decoder);
            keystoreConfig.setConfigurationDecoder(decoder);
            keystoreConfig.setParentInterpolator(interpolator);

            // The store password has to be known before the keystore loads; when it resolves to
            // null the keystore is opened with an empty password.
            keystoreConfig.setPassword(Objects.toString(KeystoreEnc.STORE_PASSWD.resolve(interpolator, decoder).value().value(), ""));
            KeystoreFileHandler handler = new KeystoreFileHandler(keystoreConfig);
            handler.setFile(keystorePath.toFile());
            handler.load();
            // Built only after the load, over the same view, properties and keystore
            // configuration.
            keystore = new PropertiesBasedKeystore<>(this, view, properties, keystoreConfig);

            boolean changed = migrate(initProperties);
            // The |= always runs createDefaultKeys, even when migration already changed something;
            // the files are saved once if either did.
            changed |= createDefaultKeys(interpolator, decoder);
            if (changed) {
                save();
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Failed to open the keystore " + keystorePath, e);
        }
    }

    public @NonNull Configuration getConfiguration() {
        // Only the keystore's properties file, not the composite view.
        return properties;
    }

    public @NonNull JrsKeystore getKeystore(@Nullable String organization) {
        // A null organization gives the shared keystore; otherwise each call builds a new keystore
        // over the subsets under the organization prefix.
        return organization == null ? keystore : new PropertiesBasedKeystore<>(this, view.subset(organization),
                properties.subset(organization), keystoreConfig.subset(organization));
    }

    public @NonNull Path getPropertiesPath() {
        return propertiesPath;
    }

    public @NonNull Path getKeystorePath() {
        return keystorePath;
    }

    /**
     * Writes the keystore and its properties file.
     */
    public synchronized void save() {
        try {
            // the keystore is binary: a character encoding other than this one would change its bytes
            FileHandler keystoreHandler = new FileHandler(keystoreConfig);
            keystoreHandler.setEncoding(KeystoreBasedConfiguration.ENCODING);
            // The keystore is written before its properties file.
            keystoreHandler.save(keystorePath.toFile());
            new FileHandler(properties).save(propertiesPath.toFile());
        } catch (ConfigurationException e) {
            throw new RuntimeException("Failed to save the keystore " + keystorePath, e);
        }
    }

    /**
     * Runs the migrations when the stored version is older than this code's, and stores the
     * version when there is none.
     */
    private boolean migrate(@Nullable Configuration initProperties) throws Exception {
        KeystoreVersion current = (KeystoreVersion) KeystoreEnc.STORE_VERSION.value();
        // The stored version is read from the properties file only.
        KeystoreVersion stored = current.from(properties, null);
        if (stored.value().isLowerThan(current.value())) {
            LOG.info(String.format("Migrating keystore properties from version %s", stored));
            MigrationContext context = new MigrationContext(new CombinedConfigurationBuilder(), keystore, initProperties,
                    view, properties, keystoreConfig, keystorePath, propertiesPath, new KeystoreValidator(keystore, this));
            // The migrator's result says whether anything changed and must be saved.
            return new Migrator(stored, () -> context).call();
        }
        // Reached when no migration is due; a missing version entry gets the current one, so the
        // file records it.
        if (!properties.containsKey(current.key())) {
            properties.setProperty(current.key(), current.value().getValue());
            return true;
        }
        return false;
    }

    /**
     * Creates the default keys the keystore lacks, with the settings configured for them. The
     * password key comes first, so the passwords of the others are stored encoded with it.
     */
    private boolean createDefaultKeys(ConfigurationInterpolator interpolator, BaseDecoder decoder) throws KeyStoreException {
        // PasswordEncoderEnc is moved to the front; the other defaults keep their enum order.
        List<Defaults> order = new ArrayList<>(Arrays.asList(Defaults.values()));
        order.remove(Defaults.PasswordEncoderEnc);
        order.add(0, Defaults.PasswordEncoderEnc);
        List<EncConf> missing = new ArrayList<>();
        for (Defaults defaults : order) {
            EncConf conf = defaults.value().resolve(interpolator, decoder);
            // Keys are matched by alias; an alias already present is left as it is.
            if (!keystoreConfig.getKeystore().containsAlias(conf.getAlias().value())) {
                missing.add(conf);
                String algorithm = conf.getKeyAlgorithm().value();
                // RSA, in any letter case, gets a key pair; every other algorithm gets a secret
                // key.
                if ("RSA".equalsIgnoreCase(algorithm)) {
                    keystore.addKeyPair(JrsKeystore.generateKeyPair(algorithm, conf.getKeySize().value()), conf);
                } else {
                    keystore.addKey(JrsKeystore.generateSecret(algorithm, conf.getKeySize().value()), conf);
                }
            }
        }
        if (!missing.isEmpty()) {
            LOG.info(String.format("Created keys %s in %s", missing, keystorePath));
        }
        return !missing.isEmpty();
    }

    /**
     * The key that encodes passwords, read straight from the loaded keystore with the password in
     * the properties file; null while there is none.
     */
    private synchronized @Nullable Key getPasswordKey() {
        // A found key is cached; while none is found, the lookup runs again on each call.
        // keystoreConfig is still null early in the constructor.
        if (passwordKey == null && keystoreConfig != null) {
            EncConf conf = Defaults.PasswordEncoderEnc.value();
            // The alias falls back to the default alias when the properties file has none.
            String alias = properties.getString(conf.getAlias().key(), conf.getAlias().value());
            String password = properties.getString(conf.getPasswd().key());
            try {
                // Without a password in the properties file there is no key, even if the alias
                // exists.
                if (password != null && keystoreConfig.getKeystore().containsAlias(alias)) {
                    passwordKey = keystoreConfig.getKeystore().getKey(alias, password.toCharArray());
                }
            } catch (KeyStoreException e) {
                // not loaded yet
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Failed to recover the password key", e);
            }
        }
        return passwordKey;
    }

    private static void createIfMissing(Path path) throws Exception {
        if (!Files.exists(path)) {
            // The path is absolute and ends in a file name, so it always has a parent folder.
            Files.createDirectories(path.getParent());
            CryptoUtil.createFile(path);
        }
    }

    private static Path keystoreLocation() {
        return location(CryptoUtil.PROP_KS, System.getProperty("user.home"), KEYSTORE_FILE);
    }

    private static Path propertiesLocation() {
        // Without "ksp" the properties file sits beside the keystore.
        return location(CryptoUtil.PROP_KSP, keystoreLocation().getParent().toString(), PROPERTIES_FILE);
    }

    private static Path location(String property, @Nullable String defaultFolder, String fileName) {
        String folder = System.getProperty(property, defaultFolder);
        // Reached only when the property is unset and there is no default folder.
        if (folder == null) {
            throw new KeystoreFileNotFoundException(LOG);
        }
        return Paths.get(folder).toAbsolutePath().resolve(fileName);
    }
}
