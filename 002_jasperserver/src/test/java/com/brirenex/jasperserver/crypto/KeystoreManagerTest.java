/*
 * Tests keystore creation and reuse, encryption, password handling, migration lookup, classpath
 * location, cross-process file locking and several helper types. Each test runs against a keystore
 * directory set to a fresh temporary folder through a system property. Afterwards that property
 * and the others the tests set are cleared, and the original standard input is restored, since
 * some tests swap System.in to feed console prompts. The jar helper builds jars for migration or
 * configuration lookup, storedKeystore reopens the written JCEKS file, and LockHolder runs in a
 * child JVM to hold a file lock.
 */
package com.brirenex.jasperserver.crypto;

import com.brirenex.jasperserver.crypto.conf.ConsolePasswordLookup;
import com.brirenex.jasperserver.crypto.conf.Defaults;
import com.brirenex.jasperserver.crypto.conf.EncConf;
import com.brirenex.jasperserver.crypto.conf.FlexibleVarNameEnvironmentConfiguration;
import com.brirenex.jasperserver.crypto.conf.GlobClasspathLocationStrategy;
import com.brirenex.jasperserver.crypto.conf.Secret;
import com.brirenex.jasperserver.crypto.properties.KeyPasswd;
import com.brirenex.jasperserver.crypto.utils.SynchronizingFileSystem;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.io.FileLocator;
import org.apache.commons.configuration2.io.FileLocatorUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class KeystoreManagerTest {

    /**
     * Configuration id of the build key; JrsKeystore lookups and the stored keystore use it as the
     * key's name.
     */
    private static final String BUILD = Defaults.BuildEnc.getConfId();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept so clearSettings can put back the standard input that tests replace.
     */
    private final InputStream stdin = System.in;

    @Before
    public void locateKeystoreInTempFolder() {
        System.setProperty(CryptoUtil.PROP_KS, folder.getRoot().getPath());
    }

    @After
    public void clearSettings() {
        // Every system property a test may set is cleared, so no value reaches the next test's
        // keystore.
        for (String name : new String[]{CryptoUtil.PROP_KS, "build.key.pwd", "ksPwd",
                "keystore.certificate.dirname", "keystore.certificate.signature.algorithm"}) {
            System.clearProperty(name);
        }
        System.setIn(stdin);
    }

    /**
     * Writes a jar with the given entries, empty but for the "name=content" ones.
     */
    private File jar(String name, String... entries) throws Exception {
        File jar = folder.newFile(name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (String entry : entries) {
                // Split with limit 2 so the content may itself contain "="; an entry without "="
                // gets no content, and a name ending in "/" is a directory entry.
                String[] nameAndContent = entry.split("=", 2);
                out.putNextEntry(new JarEntry(nameAndContent[0]));
                if (nameAndContent.length > 1) {
                    out.write(nameAndContent[1].getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        }
        return jar;
    }

    private KeyStore storedKeystore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JCEKS");
        try (InputStream in = new FileInputStream(new File(folder.getRoot(), KeystoreManager.KEYSTORE_FILE))) {
            // Loading with a null password reads the entries without the integrity check, so the
            // file can be inspected whatever store password created it.
            keyStore.load(in, null);
        }
        return keyStore;
    }

    // K3
    @Test
    public void firstUseCreatesTheFilesAndLaterUsesReadTheSameKeys() throws Exception {
        // getInstance on an empty folder creates the keystore file. A new KeystoreManager then
        // reads the same files, so every default key and the public half of the HttpParameterEnc
        // pair must match.
        KeystoreManager first = KeystoreManager.getInstance();
        assertTrue(Files.size(first.getKeystorePath()) > 0);
        assertEquals("buildSecret", first.getConfiguration().getString("buildSecret.keyalias"));
        KeystoreManager later = new KeystoreManager();
        for (Defaults defaults : Defaults.values()) {
            assertArrayEquals(defaults.name(), first.getKeystore(null).getKey(defaults.getConfId()).getEncoded(),
                    later.getKeystore(null).getKey(defaults.getConfId()).getEncoded());
        }
        assertEquals(later.getKeystore(null).getKeyPair(Defaults.HttpParameterEnc.getConfId()).getPublic(),
                first.getKeystore(null).getKeyPair(Defaults.HttpParameterEnc.getConfId()).getPublic());
    }

    // K4
    @Test
    public void encryptsAndDecryptsStringsWithAKeystoreKey() {
        Key key = KeystoreManager.getInstance().getKeystore(null).getKey(BUILD);
        // The ciphertext is wrapped as ENC-...-, and decrypt returns text without that wrapping
        // unchanged.
        String encrypted = EncryptionEngine.encrypt(key, "top secret");
        assertTrue(encrypted, encrypted.startsWith("ENC-") && encrypted.endsWith("-"));
        assertEquals("top secret", EncryptionEngine.decrypt(key, encrypted));
        assertEquals("not encrypted", EncryptionEngine.decrypt(key, "not encrypted"));
    }

    @Test
    public void decryptedFileKeepsItsLastBlock() throws Exception {
        JrsKeystore keystore = KeystoreManager.getInstance().getKeystore(null);
        // 67 = 4 × 16 + 3, so with the 16-byte AES block the file ends in a 3-byte partial block
        // that must survive the round trip.
        byte[] content = new byte[67];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        File plain = folder.newFile("plain"), encrypted = folder.newFile("encrypted"), decrypted = folder.newFile("decrypted");
        Files.write(plain.toPath(), content);
        EncryptionEngine.encryptFile(plain, encrypted, keystore.getKey(BUILD), keystore.getEncryptionProperties(BUILD));
        EncryptionEngine.decryptFile(encrypted, decrypted, keystore.getKey(BUILD), keystore.getEncryptionProperties(BUILD));
        assertArrayEquals(content, Files.readAllBytes(decrypted.toPath()));
    }

    // K5
    @Test
    public void passwordGivenAsSystemPropertyIsStoredEncodedAndReadBackPlain() throws Exception {
        // The password given as a system property is stored in the configuration with an ENC-
        // prefix and without its plain text. getEncodedString gives it back plain, and it opens
        // the buildsecret entry, because JCEKS aliases are lower case.
        System.setProperty("build.key.pwd", "Build-Pass-1");
        KeystoreManager manager = KeystoreManager.getInstance();
        String stored = manager.getConfiguration().getString("build.key.pwd");
        assertTrue(stored, stored.startsWith("ENC-") && !stored.contains("Build-Pass-1"));
        assertEquals("Build-Pass-1", manager.getConfiguration().getEncodedString("build.key.pwd"));
        assertNotNull(storedKeystore().getKey("buildsecret", "Build-Pass-1".toCharArray()));
        // With the property cleared, a fresh manager must still recover the same key, so the
        // password has to come from what was stored.
        System.clearProperty("build.key.pwd");
        assertArrayEquals(manager.getKeystore(null).getKey(BUILD).getEncoded(),
                new KeystoreManager().getKeystore(null).getKey(BUILD).getEncoded());
    }

    @Test
    public void storePasswordAskedOnTheConsoleOpensTheKeystore() throws Exception {
        // The ${console:...} value makes the store password be read from standard input after the
        // prompt. The first run creates the keystore with it, and a later run given a different
        // line must fail to open it.
        System.setProperty("ksPwd", "${console:Keystore password: }");
        System.setIn(new ByteArrayInputStream("Store-Pass-1\n".getBytes(StandardCharsets.UTF_8)));
        new KeystoreManager();
        KeyStore keyStore = KeyStore.getInstance("JCEKS");
        try (InputStream in = new FileInputStream(new File(folder.getRoot(), KeystoreManager.KEYSTORE_FILE))) {
            keyStore.load(in, "Store-Pass-1".toCharArray());
        }
        System.setIn(new ByteArrayInputStream("wrong\n".getBytes(StandardCharsets.UTF_8)));
        try {
            new KeystoreManager();
            fail("opened with a wrong store password");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Failed to open the keystore"));
        }
    }

    // K6
    @Test
    public void migratesPropertiesFromTheStoredVersionOn() {
        KeystoreManager old = KeystoreManager.getInstance();
        // Storing 0.9.0 as the version makes the next manager migrate. Afterwards migrated.flag
        // must be set, old.flag gone and the version raised to 1.0.0.
        old.getConfiguration().setProperty("keystore.version", "0.9.0");
        old.save();
        KeystoreManager migrated = new KeystoreManager();
        assertEquals("yes", migrated.getConfiguration().getString("migrated.flag"));
        assertNull(migrated.getConfiguration().getString("old.flag"));
        assertEquals("1.0.0", migrated.getConfiguration().getString("keystore.version"));
    }

    @Test
    public void migrationsInAJarSubpackageAndInAFolderWithASpaceRun() throws Exception {
        KeystoreManager old = KeystoreManager.getInstance();
        old.getConfiguration().setProperty("keystore.version", "0.9.0");
        old.save();
        // Each migration name pairs a version above the stored 0.9.0 (0.9.5, 0.9.6, 0.9.7) with
        // 1.0.0. The jar holds a class and a properties file in the sub package, and the spaced
        // folder holds another properties file.
        String migration = "com/brirenex/jasperserver/crypto/migration/";
        // the class itself is loaded from the test classes
        File jar = jar("migrations.jar", migration, migration + "sub/", migration + "sub/V0_9_5__1_0_0__Sub_flag.class",
                migration + "sub/0_9_6__1_0_0__Jar_flag.properties=jar.flag = yes\n");
        // A path containing a space appears escaped in resource URLs, so the lookup must still
        // turn such a URL into the folder.
        File spaced = folder.newFolder("with space");
        File folderWithSpace = new File(spaced, migration);
        assertTrue(folderWithSpace.mkdirs());
        Files.write(new File(folderWithSpace, "0_9_7__1_0_0__Spaced_flag.properties").toPath(),
                "spaced.flag = yes\n".getBytes(StandardCharsets.ISO_8859_1));
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // the migrations are looked up in the jar and the folder only
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL(), spaced.toURI().toURL()}, context) {
            @Override
            public Enumeration<URL> getResources(String name) throws IOException {
                return findResources(name);
            }
        }) {
            // The manager is expected to find migrations through the thread's context class
            // loader, so this loader is set and restored in finally for the later tests.
            Thread.currentThread().setContextClassLoader(loader);
            Configuration migrated = new KeystoreManager().getConfiguration();
            assertEquals("yes", migrated.getString("sub.flag"));
            assertEquals("yes", migrated.getString("jar.flag"));
            assertEquals("yes", migrated.getString("spaced.flag"));
        } finally {
            Thread.currentThread().setContextClassLoader(context);
        }
    }

    @Test
    public void configurationIsLocatedOnTheClasspathByName() throws Exception {
        // The locator names only a file, so the strategy must search the classpath; with the test
        // loader it finds the copy among the test resources.
        FileLocator locator = FileLocatorUtils.fileLocator().fileName("keystore-configuration.xml").create();
        GlobClasspathLocationStrategy strategy = new GlobClasspathLocationStrategy();
        assertEquals(getClass().getResource("/keystore-configuration.xml"),
                strategy.locate(FileLocatorUtils.DEFAULT_FILE_SYSTEM, locator));
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // a loader over a jar cannot list its root
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar("configuration.jar", "keystore-configuration.xml").toURI().toURL()}, null)) {
            Thread.currentThread().setContextClassLoader(loader);
            assertEquals(loader.getResource("keystore-configuration.xml"), strategy.locate(FileLocatorUtils.DEFAULT_FILE_SYSTEM, locator));
        } finally {
            Thread.currentThread().setContextClassLoader(context);
        }
    }

    /**
     * Holds an exclusive lock on the file named by the argument for three seconds, then prints the
     * file's size.
     */
    public static class LockHolder {
        public static void main(String[] args) throws Exception {
            try (FileChannel channel = FileChannel.open(Paths.get(args[0]), StandardOpenOption.READ, StandardOpenOption.WRITE);
                 FileLock lock = channel.lock()) {
                // The test waits for this line, so it knows the lock is held before it opens the
                // file.
                System.out.println("locked");
                Thread.sleep(3000);
                System.out.println(channel.size());
            }
        }
    }

    @Test
    public void fileLockedByAnotherProcessIsWaitedForAndNotTruncated() throws Exception {
        File file = folder.newFile("shared.properties");
        Files.write(file.toPath(), "a = 1\n".getBytes(StandardCharsets.ISO_8859_1));
        SynchronizingFileSystem fileSystem = new SynchronizingFileSystem();
        // Runs once for reading and once for writing; each time a child JVM holds the lock, and
        // opening the stream must block until the lock is released.
        for (boolean write : new boolean[]{false, true}) {
            // The child runs the java binary of the current JVM, with the class path entry that
            // holds this test class.
            Process holder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                    Paths.get(LockHolder.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                    LockHolder.class.getName(), file.getPath()).start();
            BufferedReader output = new BufferedReader(new InputStreamReader(holder.getInputStream(), StandardCharsets.UTF_8));
            assertEquals("locked", output.readLine());
            try (Closeable stream = write ? fileSystem.getOutputStream(file.toURI().toURL()) : fileSystem.getInputStream(file.toURI().toURL())) {
                // The stream is open only after the lock was released, and the child releases it
                // just before it ends.
                assertFalse("returned while another process held the lock", holder.isAlive());
                // 6 is the length of "a = 1\n", so the output stream did not truncate the file
                // while the child held the lock.
                assertEquals("the size the other process saw", "6", output.readLine());
            }
        }
    }

    @Test
    public void keyPropertiesConvertToAConfAndBackAndFindTheirDefaults() {
        // A KeyProperties turned into an EncConf and back must be equal; withKeyAlgAndSize
        // replaces the size with 256, and Defaults.find by the BUILD alias returns the very
        // BuildEnc value.
        KeyProperties props = KeyProperties.builder().confId("someKey").keyAlias("someKey").keyPasswd("Some-Pass")
                .keyUuid(UUID.randomUUID()).keyAlg("AES").keySize(128).build();
        assertEquals(props, EncConf.from(props).toProps());
        assertEquals(Integer.valueOf(256), KeyProperties.builder().keyAlg("AES").build().withKeyAlgAndSize("AES", 256).getKeySize());
        assertSame(Defaults.BuildEnc.value(), Defaults.find(Defaults.Aliases.BUILD).orElse(null));
    }

    @Test
    public void secretsGiveTheirSuppliersValue() throws Exception {
        Key key = new SecretKeySpec(new byte[16], "AES");
        // Both the plain supplier form and a Secret.Key with an empty password must hand back the
        // same Key object, not a copy.
        assertSame(key, Secret.of(Secret.Key.class, () -> key).get());
        assertSame(key, new Secret.Key(Defaults.Aliases.BUILD, new KeyPasswd(Defaults.Aliases.BUILD, ""), (alias, password) -> key)
                .orElseGet(() -> null));
    }

    @Test
    public void environmentVariablesAreReadBeforeTheKeysAreListed() {
        // containsKey must already see PATH on a new instance, before any call lists the keys.
        FlexibleVarNameEnvironmentConfiguration environment = new FlexibleVarNameEnvironmentConfiguration();
        assertTrue(environment.containsKey("PATH"));
        assertEquals(System.getenv("PATH"), environment.getString("PATH"));
    }

    @Test
    public void twoConsolePromptsReadTheirOwnLines() {
        // Both lines are on standard input at once; each lookup must return only its own line, so
        // the first read may not consume the second.
        System.setIn(new ByteArrayInputStream("first\nsecond\n".getBytes(StandardCharsets.UTF_8)));
        ConsolePasswordLookup console = new ConsolePasswordLookup();
        assertEquals("first", console.lookup("First: "));
        assertEquals("second", console.lookup("Second: "));
    }

    @Test
    public void keyPairCertificateUsesTheConfiguredNameAndAlgorithm() throws Exception {
        // These properties set the subject name and signature algorithm of the certificate made
        // for the HttpParameterEnc key pair.
        System.setProperty("keystore.certificate.dirname", "CN=Unit Test");
        System.setProperty("keystore.certificate.signature.algorithm", "SHA384withRSA");
        KeystoreManager.getInstance();
        X509Certificate certificate = (X509Certificate) storedKeystore().getCertificate(Defaults.HttpParameterEnc.getConfId());
        assertEquals("CN=Unit Test", certificate.getSubjectX500Principal().getName());
        // Compared in upper case, so differences in letter case do not matter.
        assertEquals("SHA384WITHRSA", certificate.getSigAlgName().toUpperCase());
    }

    @Test
    public void lookupWithAWrongPasswordLeavesTheStoredOne() {
        KeystoreManager.getInstance();
        // A second manager opens the keystore the first created. A lookup with a wrong password
        // must throw and must leave the stored password in place, so the plain lookup still works.
        JrsKeystore keystore = new KeystoreManager().getKeystore(null);
        try {
            keystore.getKey(new KeyProperties(BUILD, "wrong"));
            fail("key recovered with a wrong password");
        } catch (RuntimeException expected) {
            // the entry's password is another
        }
        assertNotNull(keystore.getKey(BUILD));
    }

    @Test
    public void generatedBuildKeyIsReadBackAfterReload() {
        JrsKeystore keystore = KeystoreManager.getInstance().getKeystore(null);
        // Generated with the second argument true. Afterwards no buildSecret.key.pwd encryption
        // property may remain, and a fresh manager must read back the same key bytes.
        Key generated = keystore.generateSecret(KeyProperties.builder().keyAlias(BUILD).keyPasswd("New-Build-Pass")
                .keyAlg("AES").keySize(128).build(), true);
        assertFalse(keystore.getEncryptionProperty("buildSecret.key.pwd").isPresent());
        assertArrayEquals(generated.getEncoded(), new KeystoreManager().getKeystore(null).getKey(BUILD).getEncoded());
    }
}
