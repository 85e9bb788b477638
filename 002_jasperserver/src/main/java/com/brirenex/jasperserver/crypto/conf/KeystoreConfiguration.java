/*
 * Declares the key lookups of a keystore-backed configuration: each fetches a Secret wrapping a
 * Key or a KeyPair by configuration id, either as stored, with a given password applied, or with a
 * default for when nothing is found.
 */
package com.brirenex.jasperserver.crypto.conf;

import java.security.Key;
import java.security.KeyPair;

import org.apache.commons.configuration2.Configuration;
import org.checkerframework.checker.nullness.qual.NonNull;

public interface KeystoreConfiguration extends Configuration {
    @NonNull
    Secret<Key> getKey(@NonNull String confId);

    @NonNull
    Secret<Key> getKey(@NonNull String confId, @NonNull String password);

    @NonNull
    Secret<Key> getKey(@NonNull String confId, Secret.@NonNull Key defaultValue);

    @NonNull
    Secret<KeyPair> getKeyPair(@NonNull String confId);

    @NonNull
    Secret<KeyPair> getKeyPair(@NonNull String confId, @NonNull String password);

    @NonNull
    Secret<KeyPair> getKeyPair(@NonNull String confId, Secret.@NonNull KeyPair defaultValue);
}
