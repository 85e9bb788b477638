package com.brirenex.jasperserver.crypto;

import com.brirenex.jasperserver.crypto.conf.Defaults;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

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
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class KeystoreManagerTest {

    private static final String BUILD = Defaults.BuildEnc.getConfId();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final InputStream stdin = System.in;

    @Before
    public void locateKeystoreInTempFolder() {
        System.setProperty(CryptoUtil.PROP_KS, folder.getRoot().getPath());
    }

    @After
    public void clearSettings() {
        for (String name : new String[]{CryptoUtil.PROP_KS, "build.key.pwd", "ksPwd",
                "keystore.certificate.dirname", "keystore.certificate.signature.algorithm"}) {
            System.clearProperty(name);
        }
        System.setIn(stdin);
    }

    private KeyStore storedKeystore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JCEKS");
        try (InputStream in = new FileInputStream(new File(folder.getRoot(), KeystoreManager.KEYSTORE_FILE))) {
            keyStore.load(in, null);
        }
        return keyStore;
    }

    // K3
    @Test
    public void firstUseCreatesTheFilesAndLaterUsesReadTheSameKeys() throws Exception {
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
        String encrypted = EncryptionEngine.encrypt(key, "top secret");
        assertTrue(encrypted, encrypted.startsWith("ENC-") && encrypted.endsWith("-"));
        assertEquals("top secret", EncryptionEngine.decrypt(key, encrypted));
        assertEquals("not encrypted", EncryptionEngine.decrypt(key, "not encrypted"));
    }

    @Test
    public void decryptedFileKeepsItsLastBlock() throws Exception {
        JrsKeystore keystore = KeystoreManager.getInstance().getKeystore(null);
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
        System.setProperty("build.key.pwd", "Build-Pass-1");
        KeystoreManager manager = KeystoreManager.getInstance();
        String stored = manager.getConfiguration().getString("build.key.pwd");
        assertTrue(stored, stored.startsWith("ENC-") && !stored.contains("Build-Pass-1"));
        assertEquals("Build-Pass-1", manager.getConfiguration().getEncodedString("build.key.pwd"));
        assertNotNull(storedKeystore().getKey("buildsecret", "Build-Pass-1".toCharArray()));
        System.clearProperty("build.key.pwd");
        assertArrayEquals(manager.getKeystore(null).getKey(BUILD).getEncoded(),
                new KeystoreManager().getKeystore(null).getKey(BUILD).getEncoded());
    }

    @Test
    public void storePasswordAskedOnTheConsoleOpensTheKeystore() throws Exception {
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
        old.getConfiguration().setProperty("keystore.version", "0.9.0");
        old.save();
        KeystoreManager migrated = new KeystoreManager();
        assertEquals("yes", migrated.getConfiguration().getString("migrated.flag"));
        assertNull(migrated.getConfiguration().getString("old.flag"));
        assertEquals("1.0.0", migrated.getConfiguration().getString("keystore.version"));
    }

    @Test
    public void keyPairCertificateUsesTheConfiguredNameAndAlgorithm() throws Exception {
        System.setProperty("keystore.certificate.dirname", "CN=Unit Test");
        System.setProperty("keystore.certificate.signature.algorithm", "SHA384withRSA");
        KeystoreManager.getInstance();
        X509Certificate certificate = (X509Certificate) storedKeystore().getCertificate(Defaults.HttpParameterEnc.getConfId());
        assertEquals("CN=Unit Test", certificate.getSubjectX500Principal().getName());
        assertEquals("SHA384WITHRSA", certificate.getSigAlgName().toUpperCase());
    }

    @Test
    public void lookupWithAWrongPasswordLeavesTheStoredOne() {
        KeystoreManager.getInstance();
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
        Key generated = keystore.generateSecret(KeyProperties.builder().keyAlias(BUILD).keyPasswd("New-Build-Pass")
                .keyAlg("AES").keySize(128).build(), true);
        assertFalse(keystore.getEncryptionProperty("buildSecret.key.pwd").isPresent());
        assertArrayEquals(generated.getEncoded(), new KeystoreManager().getKeystore(null).getKey(BUILD).getEncoded());
    }
}
