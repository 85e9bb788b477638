package com.brirenex.jasperserver.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Interface that JCA keystore wrapper classes should implement to provide a minimum
 * required set of methods to be used in keystore management (reading from and writing to).
 * It abstracts-out the methods from the interface of the underlying JCA KeyStore class.
 */
public interface JcaKeystore {

    /**
     * Declared non-null, so an implementation must throw for a missing or unreadable key rather
     * than return null.
     */
    @NonNull
    Key getKey(@NonNull String alias, @NonNull char @NonNull [] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException;

    KeyStore.@NonNull Entry getEntry(@NonNull String entry, KeyStore.@NonNull ProtectionParameter protectionParameter) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException;

    /**
     * Certificates may be null, as for a secret key, which has no certificate chain.
     */
    void setKeyEntry(@NonNull String alias, @NonNull Key key, @NonNull char @NonNull [] password, @Nullable Certificate @Nullable [] certificates) throws KeyStoreException;

    int size() throws KeyStoreException;

    boolean containsAlias(@NonNull String alias) throws KeyStoreException;

    void deleteEntry(@NonNull String alias) throws KeyStoreException;

    Enumeration<String> aliases() throws KeyStoreException;

    /**
     * Loads without a stream or password from the caller; the implementation decides where the
     * data comes from.
     */
    void load() throws IOException, NoSuchAlgorithmException, CertificateException;

    void load(@NonNull InputStream stream, @NonNull char @NonNull [] password) throws IOException, NoSuchAlgorithmException, CertificateException;

    /**
     * The password protects the stored data and must be given again to load it.
     */
    void store(@NonNull OutputStream stream, @NonNull char @NonNull [] password) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException;

}
