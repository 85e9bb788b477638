/*
 * Adapts a java.security.KeyStore to the JcaKeystore interface by forwarding each call to the
 * single wrapped instance, with the same arguments. Results and checked exceptions come straight
 * from KeyStore, and the adapter keeps no state of its own. One of the load methods must run
 * before the entry, alias and size operations, because KeyStore throws KeyStoreException on a
 * store that has not been initialized.
 */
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

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

/**
 * The adapter class for {@link JcaKeystore} wrapping {@link KeyStore} class.
 */
public class KeystoreAdapter implements JcaKeystore {

    /**
     * The only state; it holds the reference passed to the constructor, so any other holder of the
     * same KeyStore sees changes made through this adapter.
     */
    private @NonNull @UnknownKeyFor @Initialized KeyStore keystore;

    public KeystoreAdapter(@NonNull @UnknownKeyFor @Initialized KeyStore keystore) {
        this.keystore = keystore;
    }

    @Override
    public @NonNull @UnknownKeyFor @Initialized Key getKey(@NonNull @UnknownKeyFor @Initialized String alias, @NonNull @UnknownKeyFor @Initialized char @NonNull @UnknownKeyFor @Initialized [] password) throws @NonNull @UnknownKeyFor @Initialized KeyStoreException, @NonNull @UnknownKeyFor @Initialized NoSuchAlgorithmException, @NonNull @UnknownKeyFor @Initialized UnrecoverableKeyException {
        // KeyStore returns null when the alias is absent or names a certificate-only entry, and
        // throws UnrecoverableKeyException when the password is wrong.
        return keystore.getKey(alias, password);
    }

    @Override
    public KeyStore.@NonNull @UnknownKeyFor @Initialized Entry getEntry(@NonNull @UnknownKeyFor @Initialized String alias, KeyStore.@NonNull @UnknownKeyFor @Initialized ProtectionParameter protParam) throws @NonNull @UnknownKeyFor @Initialized NoSuchAlgorithmException, @NonNull @UnknownKeyFor @Initialized UnrecoverableEntryException, @NonNull @UnknownKeyFor @Initialized KeyStoreException {
        // The type of the returned Entry depends on what was stored under the alias, so callers
        // must check it before casting.
        return keystore.getEntry(alias, protParam);
    }

    @Override
    public void setKeyEntry(@NonNull @UnknownKeyFor @Initialized String alias, @NonNull @UnknownKeyFor @Initialized Key key, @NonNull @UnknownKeyFor @Initialized char @NonNull @UnknownKeyFor @Initialized [] password, @Nullable @UnknownKeyFor @Initialized Certificate @Nullable @UnknownKeyFor @Initialized [] chain) throws @NonNull @UnknownKeyFor @Initialized KeyStoreException {
        // Overwrites any existing entry under the alias; KeyStore requires a certificate chain for
        // private keys, while secret keys may pass a null chain.
        keystore.setKeyEntry(alias, key, password, chain);
    }

    @Override
    public @NonNull @UnknownKeyFor @Initialized int size() throws @NonNull @UnknownKeyFor @Initialized KeyStoreException {
        // Counts every entry in the store, whether it holds a key or only a certificate.
        return keystore.size();
    }

    @Override
    public @NonNull @UnknownKeyFor @Initialized boolean containsAlias(@NonNull @UnknownKeyFor @Initialized String alias) throws @NonNull @UnknownKeyFor @Initialized KeyStoreException {
        return keystore.containsAlias(alias);
    }

    @Override
    public void deleteEntry(@NonNull @UnknownKeyFor @Initialized String alias) throws @NonNull @UnknownKeyFor @Initialized KeyStoreException {
        keystore.deleteEntry(alias);
    }

    @Override
    public @NonNull @UnknownKeyFor @Initialized Enumeration<@NonNull @UnknownKeyFor @Initialized String> aliases() throws @NonNull @UnknownKeyFor @Initialized KeyStoreException {
        return keystore.aliases();
    }

    @Override
    public void load() throws @NonNull @UnknownKeyFor @Initialized IOException, @NonNull @UnknownKeyFor @Initialized NoSuchAlgorithmException, @NonNull @UnknownKeyFor @Initialized CertificateException {
        // Calls the single-argument KeyStore.load with a null LoadStoreParameter, which
        // initializes the store without reading any stream.
        keystore.load(null);
    }

    @Override
    public void load(@NonNull @UnknownKeyFor @Initialized InputStream stream, @NonNull @UnknownKeyFor @Initialized char @NonNull @UnknownKeyFor @Initialized [] password) throws @NonNull @UnknownKeyFor @Initialized IOException, @NonNull @UnknownKeyFor @Initialized NoSuchAlgorithmException, @NonNull @UnknownKeyFor @Initialized CertificateException {
        // Replaces whatever the store held before with the stream's contents; the password is used
        // to check the data's integrity.
        keystore.load(stream, password);
    }

    @Override
    public void store(@NonNull @UnknownKeyFor @Initialized OutputStream stream, @NonNull @UnknownKeyFor @Initialized char @NonNull @UnknownKeyFor @Initialized [] password) throws @NonNull @UnknownKeyFor @Initialized KeyStoreException, @NonNull @UnknownKeyFor @Initialized IOException, @NonNull @UnknownKeyFor @Initialized NoSuchAlgorithmException, @NonNull @UnknownKeyFor @Initialized CertificateException {
        // Writes every entry to the stream, and the password protects its integrity; the caller
        // owns the stream and must close it.
        keystore.store(stream, password);
    }

}
