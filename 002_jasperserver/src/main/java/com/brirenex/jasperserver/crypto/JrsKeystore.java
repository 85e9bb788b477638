/*
 * Declares the keystore contract for creating, storing and looking up symmetric keys and key pairs
 * by alias, KeyProperties or EncConf, plus read access to the encryption configuration and
 * properties. The static helpers create keys directly from the JCA generators. The KeyProperties
 * overloads check that a size is set and then delegate to the algorithm-and-size overloads. Those
 * overloads obtain a KeyGenerator or KeyPairGenerator, initialise it with the size and return a
 * freshly generated key, reporting failures as unchecked RuntimeExceptions that wrap the cause.
 */
package com.brirenex.jasperserver.crypto;

import com.brirenex.jasperserver.crypto.conf.EncConf;
import com.brirenex.jasperserver.crypto.properties.KeyAlias;
import com.brirenex.jasperserver.crypto.properties.Property;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface JrsKeystore {

	/**
	* Generate new keys of given configuration and store it if required
	*/
	@NonNull Key generateSecret(@NonNull KeyProperties properties, final boolean store);

	/**
	* Generate new keys of given configuration and store it if required
	*/
	@NonNull KeyPair generateKeyPair(@NonNull KeyProperties properties, final boolean store);


	@NonNull Key getKey(@NonNull String alias);

	@NonNull KeyPair getKeyPair(@NonNull String alias);

	@NonNull KeyAlias setKey(@NonNull Key key, @NonNull KeyProperties props);

	@NonNull KeyAlias setKeyPair(@NonNull KeyPair keys, @NonNull KeyProperties props);

	void addKey(@NonNull Key key, @NonNull EncConf conf);

	void addKeyPair(@NonNull KeyPair keys, @NonNull EncConf conf);

	boolean containsKey(@NonNull String alias);

	boolean containsAlias(@NonNull String alias);

	@NonNull Key getKey(@NonNull KeyProperties properties);

	@NonNull KeyPair getKeyPair(@NonNull KeyProperties properties);

	@NonNull Key getKey(@NonNull EncConf conf);

	@NonNull KeyPair getKeyPair(@NonNull EncConf conf);

	EncryptionProperties getEncryptionProperties(@NonNull String alias);

	@NonNull List<@NonNull EncConf> getEncryptionConfiguration();

	@NonNull List<@NonNull KeyProperties> getKeyProperties();

	EncConf getEncryptionConfiguration(@NonNull String alias);

	KeyProperties getKeyProperties(@NonNull String alias);

	@NonNull Optional<@NonNull String> getEncryptionProperty(@NonNull String name);

	void setProperty(@NonNull Property<?> property);

	/**
	 * @param properties non-null
	 * @return key instance
	 */
	static @NonNull SecretKey generateSecret(@NonNull KeyProperties properties) {
		// An unset keySize fails here with NullPointerException before the Integer is unboxed to
		// int; a null keyAlg is rejected the same way by the overload below.
		return generateSecret(properties.getKeyAlg(), Objects.requireNonNull(properties.getKeySize()));
	}

	/**
	 *
	 * Function that generated requested keys.
	 *
	 * @param keyAlg alg for the key
	 * @param keySize size of the key
	 * @return instance of the key
	 */
	static @NonNull SecretKey generateSecret(@NonNull String keyAlg, @NonNull int keySize) {
		Objects.requireNonNull(keyAlg);
		try {
			final var keyGenerator = KeyGenerator.getInstance(keyAlg);
			// A size the algorithm does not accept makes init throw, which the generic catch below
			// turns into a message such as "Failed to generate 100 key using `AES` algorithm" for
			// size 100 with AES.
			keyGenerator.init(keySize);
			return keyGenerator.generateKey();
		}
		catch (NoSuchAlgorithmException e) {
			// An unknown algorithm is rethrown without an added message, so only the wrapped cause
			// names it.
			throw new RuntimeException(e);
		}
		catch (Exception e) {
			var message = String.format("Failed to generate %d key using `%s` algorithm\n", keySize, keyAlg);
			throw new RuntimeException(message, e);
		}
	}

	static @NonNull KeyPair generateKeyPair(@NonNull KeyProperties properties) {
		// This follows the same null checks as the secret-key path, so an unset size or algorithm
		// fails before any generator is looked up.
		return generateKeyPair(properties.getKeyAlg(), Objects.requireNonNull(properties.getKeySize()));
	}

	static @NonNull KeyPair generateKeyPair(@NonNull String keyAlg, @NonNull int keySize) {
		Objects.requireNonNull(keyAlg);
		try
		{
			var kpg = KeyPairGenerator.getInstance(keyAlg);
			// Only NoSuchAlgorithmException is wrapped; an unsupported size makes initialize throw
			// InvalidParameterException, which propagates unchanged.
			kpg.initialize(keySize);
			return kpg.generateKeyPair();
		}
		catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(String.format("%s algorithm is not supported", keyAlg), e);
		}
	}
}
