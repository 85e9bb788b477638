package com.brirenex.jasperserver.crypto;

import com.brirenex.jasperserver.crypto.conf.Defaults;
import com.brirenex.jasperserver.crypto.conf.EncConf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The "ENC-" and "-" markers below also serve as regular expressions in decrypt; neither holds a
 * regex metacharacter, so they match literally.
 */
@SuppressWarnings("java:S1192")
public class EncryptionEngine {
    private static final Logger logger = LogManager.getLogger(EncryptionEngine.class);

    /**
     * Created on the first encrypt call and reused by every later one; decrypt never uses it.
     */
    private static @Nullable SecureRandom secureRandom;

    public static final String ENCRYPTION_PREFIX = "ENC-";
    public static final String ENCRYPTION_SUFFIX = "-";

    /**
     * Method to encrypt a plain-text string. This method is for use when the Key object has already
     * been created. This uses the default properties specific to the keystore entry.
     *
     * @param key            The secret SecretKey object that is used to encrypt the plain text.
     * @param plainTxt       The plain text to encrypt.
     * @return A string beginning with the prefix "ENC-" containing the encrypted bytes as a string of hex characters followed by the suffix "-"
     */
    public static String encrypt(Key key, String plainTxt) {
        // Properties come from the BuildEnc conf id of the keystore returned for a null name. A
        // null key is allowed, because createCipher then loads the key for that same conf id.
        JrsKeystore ksm = KeystoreManager.getInstance().getKeystore(null);
        return encrypt(key, plainTxt, ksm.getEncryptionProperties(Defaults.BuildEnc.getConfId()));
    }

    /**
     * Method to encrypt a plain-text string. This method is for use when the Key object has already
     * been created.
     *
     * @param key            The secret SecretKey object that is used to encrypt the plain text.
     * @param plainTxt       The plain text to encrypt.
     * @param encProps       Properties used in encryption (Block size, cipher transformation,
     *                       initialization vector(if using one), key algorithm, key size
     * @return A string beginning with the prefix "ENC-" containing the encrypted bytes as a string of hex characters followed by the suffix "-"
     */
    public static String encrypt(Key key, String plainTxt, EncryptionProperties encProps)  {
        try {
            // Any value that only looks encrypted, such as "ENC-x-", is returned unchanged, so
            // output of this method is never wrapped twice. A null plainTxt passes this check and
            // fails below as "Failed to encrypt".
            if (isEncrypted(plainTxt)) {
                // If we've been given a plain text that's already encrypted, return as is (without re-encrypting).
                logger.warn("Encrypt method received a value already marked encrypted. Returning the value without encryption.");
                return plainTxt;
            }
            // Each call gets a new random IV of one block, so the same text encrypts differently
            // every time.
            byte[] ivBytes = new byte[encProps.getBlockSize()];
            if (secureRandom == null) {
                secureRandom = new SecureRandom(SecureRandom.getSeed(32));
            }
            secureRandom.nextBytes(ivBytes);

            Cipher encryptor = createCipher(key, encProps, ivBytes, Cipher.ENCRYPT_MODE);

            byte[] partCT = encryptor.doFinal(plainTxt.getBytes(StandardCharsets.UTF_8));

            // The layout is IV then ciphertext, which decrypt splits again by block size. For
            // example, block size 16 with 16 ciphertext bytes gives 32 bytes, 64 hex characters,
            // returned as "ENC-" plus 64 characters plus "-".
            ByteBuffer bb = ByteBuffer.allocate(ivBytes.length + partCT.length);
            bb.put(ivBytes);
            bb.put(partCT);
            return ENCRYPTION_PREFIX + CryptoUtil.printByteArrAsHexString(bb.array()) + ENCRYPTION_SUFFIX;
        } catch (Exception e) {
            throw new RuntimeException("Failed to encrypt", e);
        }
    }

    /**
     * Method to decrypt a hex string that has already been encrypted by a different call to encrypt().
     * This uses the default properties specific to the keystore entry.
     *
     * @param key            The secret SecretKey object that is used to decrypt the cipher text.
     * @param cipherTxt      The cipher text string to decrypt
     * @return The decrypted string
     */
    public static String decrypt(final Key key, final String cipherTxt)  {
        JrsKeystore ksm = KeystoreManager.getInstance().getKeystore(null);
        return decrypt(key, cipherTxt, ksm.getEncryptionProperties(Defaults.BuildEnc.getConfId()));
    }

    /**
     * Method to decrypt a hex string that has already been encrypted by a different call to encrypt().
     *
     * @param key            The secret SecretKey object that is used to decrypt the cipher text.
     * @param cipherTxt      The cipher text string to decrypt
     * @param encProps       Properties used in decryption
     * @return The decrypted string
     */
    public static String decrypt(final Key key, String cipherTxt,
                                          EncryptionProperties encProps)  {
        try {
            // Input without the markers, including null, comes back as is, so callers may pass
            // values that were never encrypted.
            if (!isEncrypted(cipherTxt)) {
                // If we've been given a cipher text that isn't correctly encrypted, return as is (without attempting to decrypt).
                return cipherTxt;
            }
            // Trim first, because isEncrypted judged the trimmed value. Then strip one leading
            // "ENC-" and one trailing "-".
            cipherTxt = cipherTxt.trim().replaceFirst(ENCRYPTION_PREFIX, "").replaceAll(ENCRYPTION_SUFFIX + "$", "");
            // A null block size becomes 0, and the modulo below then throws ArithmeticException,
            // reported as "Failed to decrypt".
            int blockSize = encProps.getBlockSize() == null ? 0 : encProps.getBlockSize();
            if (cipherTxt.length() % (blockSize * 2) != 0) {
                // The hex string length must be a multiple of twice the block size
                throw new RuntimeException("Cipher text is invalid.");
            }

            byte[] cipherByteArr = CryptoUtil.convertStringToByteArray(cipherTxt);
            byte[] ivBytes = new byte[blockSize];
            // Everything after the first block is ciphertext. For example, 64 hex characters with
            // block size 16 give 32 bytes: 16 of IV and 16 of ciphertext.
            byte[] ctBytes = new byte[cipherByteArr.length - blockSize];
            ByteBuffer bbIV = ByteBuffer.wrap(cipherByteArr, 0, blockSize);
            ByteBuffer bbCT = ByteBuffer.wrap(cipherByteArr, blockSize, ctBytes.length);
            bbIV.get(ivBytes);
            bbCT.get(ctBytes);

            Cipher decryptor = createCipher(key, encProps, ivBytes, Cipher.DECRYPT_MODE);

            return new String(decryptor.doFinal(ctBytes), StandardCharsets.UTF_8);
        } catch(Exception e){
            throw new RuntimeException("Failed to decrypt", e);
        }
    }

    /**
     * Returns a boolean indicating if the provided string ends with specified suffix and starts with
     * specified prefix.
     * @param str The string to analyze
     * @return boolean indicating if the provided string ends with specified suffix and starts with
     * specified prefix
     */
    public static boolean isEncrypted(String str) {
        // Only the markers are checked, not the hex in between. "ENC-" alone also qualifies,
        // because its own dash satisfies the suffix.
        if (str==null) { return false; }
        str = str.trim();
        return str.startsWith(ENCRYPTION_PREFIX) && str.endsWith(ENCRYPTION_SUFFIX);
    }

    public static void encryptFile(File in, File out, Key key, EncryptionProperties encryptionProperties)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IOException {
        // File encryption uses the fixed EncConf.CRYPTO_INIT_VECTOR_16_DEF vector and stores no IV
        // in the output, so decryptFile must use the same constant.
        Cipher encryptingCipher = createCipher(key, encryptionProperties,
                EncConf.CRYPTO_INIT_VECTOR_16_DEF, Cipher.ENCRYPT_MODE);
        processFile(in, out, encryptingCipher, Cipher.ENCRYPT_MODE);
    }

    public static void decryptFile(File in, File out, Key key, EncryptionProperties encryptionProperties)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IOException {
        Cipher decryptingCipher = createCipher(key, encryptionProperties,
                EncConf.CRYPTO_INIT_VECTOR_16_DEF, Cipher.DECRYPT_MODE);
        processFile(in, out, decryptingCipher, Cipher.DECRYPT_MODE);
    }

    /**
     * A null key falls back to the BuildEnc key of the keystore returned for a null name. The
     * transformation must be set, or requireNonNull throws.
     */
    private static Cipher createCipher(Key key, EncryptionProperties encProps, byte[] ivBytes, int mode)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance(Objects.requireNonNull(encProps.getCipherTransformation()));
        AlgorithmParameterSpec paramSpec = new IvParameterSpec(ivBytes);
        if (key == null) {
            key = KeystoreManager.getInstance().getKeystore(null)
                    .getKey(Defaults.BuildEnc.getConfId());
        }
        cipher.init(mode, key, paramSpec);
        return cipher;
    }

    private static void processFile(File in, File out, Cipher cipher, int mode) throws IOException {
        InputStream fis = null;
        OutputStream fos = null;
        CipherInputStream cis = null;
        CipherOutputStream cos = null;

        int fileBufferSize = 32768;

        try {
            fis = new BufferedInputStream(new FileInputStream(in), fileBufferSize);
            cis = new CipherInputStream(fis, cipher);
            fos = new BufferedOutputStream(new FileOutputStream(out), fileBufferSize);
            // Decryption reads raw file bytes and pushes them through a CipherOutputStream, so the
            // optional header can be skipped before any byte reaches the cipher. Encryption
            // instead reads through the CipherInputStream.
            if (Cipher.DECRYPT_MODE == mode) {
                cos = new CipherOutputStream(fos, cipher);
                // Check whether the file starts with a "jsEncrypted" header followed by the keystore alias.
                byte[] buffer = new byte[fileBufferSize];
                // The marker is 11 ASCII bytes.
                int length = "jsEncrypted".getBytes().length;
                buffer = new byte[length];
                if (fis.read(buffer, 0, length) > 0) {
                    if (!"jsEncrypted".equals(new String(buffer, StandardCharsets.UTF_8))) {
                        // No header; these bytes belong to the encrypted content
                        cos.write(buffer, 0, length);
                        cos.flush();
                    } else {
                        // The next 36 bytes are the alias
                        byte[] keyAlias = new byte[36];
                        // The alias is only logged; it does not choose the key.
                        if (fis.read(keyAlias, 0, keyAlias.length) > 0) {
                            logger.info(new String(keyAlias, StandardCharsets.UTF_8));
                        }
                    }
                }

                buffer = new byte[fileBufferSize];
                int bytesRead = fis.read(buffer);
                while (bytesRead != -1) {
                    cos.write(buffer, 0, bytesRead);
                    bytesRead = fis.read(buffer);
                }
            } else {
                byte[] buffer = new byte[fileBufferSize];
                int bytesRead = cis.read(buffer);
                while (bytesRead != -1) {
                    fos.write(buffer, 0, bytesRead);
                    bytesRead = cis.read(buffer);
                }
            }
            // the last block and the flush are written here, so their failure reaches the caller
            (cos != null ? cos : fos).close();
        } finally {
            // Wrappers close before the streams beneath them. After the explicit close above,
            // these calls only release what a failure left open, and their errors are logged
            // rather than thrown.
            closeQuietly(cos);
            closeQuietly(fos);
            closeQuietly(cis);
            closeQuietly(fis);
        }
    }

    private static void closeQuietly(@Nullable Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                logger.error("Error closing stream ", e);
            }
        }
    }

}
