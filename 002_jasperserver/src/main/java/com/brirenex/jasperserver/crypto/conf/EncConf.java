/*
 * Holds the settings for one encryption key as typed property objects, each built with the key's
 * alias, and converts them to and from other forms. Static factories return Lombok builders preset
 * for AES, DESede and RSA profiles, or for a "plain" profile with no algorithm, and
 * from(KeyProperties) and toProps() convert to and from a stored KeyProperties record.
 * from(Configuration, Configuration) and resolve(...) each rebuild a new instance by calling the
 * matching method on every property. toEncProps() then hands the cipher-related subset to
 * EncryptionProperties.
 */
package com.brirenex.jasperserver.crypto.conf;

import com.brirenex.jasperserver.crypto.ConfGroup;
import com.brirenex.jasperserver.crypto.CryptoUtil;
import com.brirenex.jasperserver.crypto.EncryptionProperties;
import com.brirenex.jasperserver.crypto.KeyProperties;
import com.brirenex.jasperserver.crypto.RandomGenerator;
import com.brirenex.jasperserver.crypto.properties.EncBlockSize;
import com.brirenex.jasperserver.crypto.properties.EncProperty;
import com.brirenex.jasperserver.crypto.properties.EncTransformation;
import com.brirenex.jasperserver.crypto.properties.InitializationVector;
import com.brirenex.jasperserver.crypto.properties.KeyAlgorithm;
import com.brirenex.jasperserver.crypto.properties.KeyAlias;
import com.brirenex.jasperserver.crypto.properties.KeyLabel;
import com.brirenex.jasperserver.crypto.properties.KeyOrganization;
import com.brirenex.jasperserver.crypto.properties.KeyPasswd;
import com.brirenex.jasperserver.crypto.properties.KeySize;
import com.brirenex.jasperserver.crypto.properties.KeyUUID;
import com.brirenex.jasperserver.crypto.properties.KeyVisible;
import com.brirenex.jasperserver.crypto.properties.Property;
import com.brirenex.jasperserver.crypto.properties.SecretKeyBytes;

import java.security.Key;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import javax.crypto.spec.SecretKeySpec;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ConfigurationDecoder;
import org.apache.commons.configuration2.interpol.ConfigurationInterpolator;
import org.checkerframework.checker.nullness.qual.Nullable;

@Builder
@AllArgsConstructor
@Data
public class EncConf implements ConfGroup<EncProperty<?>> {
	
	/**
	 * Field order matters: the Lombok all-args constructor takes its parameters in this order, and
	 * both from(props, init) and resolve(...) call it positionally.
	 */
	private KeyAlias alias;
	private KeyPasswd passwd;
	private KeyAlgorithm keyAlgorithm;
	private KeySize keySize;
	private EncTransformation encTransformation;
	private EncBlockSize encBlockSize;
	/**
	 * The Optional fields have no builder default, so a builder that never sets one leaves it null
	 * rather than empty; every factory below sets each of them explicitly for that reason.
	 */
	private Optional<KeyUUID> keyUUID;
	private Optional<SecretKeyBytes> keyBytes;
	private Optional<InitializationVector> encInitializationVector;
	private Optional<KeyVisible> keyVisible;
	private Optional<KeyLabel> keyLabel;
	private Optional<KeyOrganization> keyOrganization;

	/**
	 * Lombok completes this builder class. Because a keyUUID method is declared here, Lombok does
	 * not generate its own keyUUID setter. The bare overload wraps its argument with Optional.of,
	 * which throws on null, and the Optional overload stores its argument as given.
	 */
	public static class EncConfBuilder {
		public EncConfBuilder keyUUID(KeyUUID uuid) {
			this.keyUUID = Optional.of(uuid);
			return this;
		}

		public EncConfBuilder keyUUID(Optional<KeyUUID> uuid) {
			this.keyUUID = uuid;
			return this;
		}
	}

	/**
	 * These 16 bytes match the block size of 16 set by AES(...) and are the same bytes as
	 * LEGACY_IV_BYTES.
	 */
	@Deprecated
	public static final byte[] CRYPTO_INIT_VECTOR_16_DEF = 
		new byte[] {-117, 72, 16, 3, 93, -33, -7, -84, 23, -14, -67, 100, -73, 81, -64, 41};

	/**
	 * Each call draws a fresh 20-character ASCII password and a random UUID. It fixes a 128-bit
	 * key, CBC with PKCS5 padding and a block size of 16. The IV and key bytes stay empty;
	 * aesWithRandomIv or aesWithLegacyIv fill in the IV.
	 */
	public static EncConfBuilder AES(KeyAlias keyAlias) {
		EncBlockSize blockSize = new EncBlockSize(keyAlias, 16);
		return builder()
				.alias(keyAlias)
				.passwd(new KeyPasswd(keyAlias, RandomGenerator.randomAscii(20)))
				.keyUUID(new KeyUUID(keyAlias, java.util.UUID.randomUUID().toString()))
				.keyAlgorithm(new KeyAlgorithm(keyAlias, "AES"))
				.keySize(new KeySize(keyAlias, 128))
				.encTransformation(new EncTransformation(keyAlias, "AES/CBC/PKCS5Padding"))
				.encBlockSize(blockSize)
				.keyBytes(Optional.empty())
				.encInitializationVector(Optional.empty())
				.keyVisible(Optional.empty())
				.keyLabel(Optional.empty())
				.keyOrganization(Optional.empty());
	}
	
	/**
	 * Reads the block size back from the builder (16 for AES) so the random IV length always
	 * matches the profile. The bytes are stored as a string through CryptoUtil.stringify.
	 */
	static EncConfBuilder aesWithRandomIv(KeyAlias keyAlias) {
		EncConfBuilder builder = AES(keyAlias);
		byte[] bytes = RandomGenerator.randomIV(builder.encBlockSize.value());
		return builder
			.encInitializationVector(Optional.of(
					new InitializationVector(keyAlias, CryptoUtil.stringify(bytes))));
	}

	// placeholder key material
	@Deprecated
	private static final byte[] AES_KEY_BYTES = 
		new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	@Deprecated
	private static final byte[] LEGACY_IV_BYTES = 
		new byte[] {-117, 72, 16, 3, 93, -33, -7, -84, 23, -14, -67, 100, -73, 81, -64, 41};
	   
    /**
     * Built from the 16-byte AES_KEY_BYTES array, so the key is 128 bits long, matching the
     * KeySize in AES(...).
     */
    @Deprecated
    public static final Key SECRET_KEY = new SecretKeySpec(AES_KEY_BYTES, "AES");

	/**
	 * Every builder this returns carries the same IV, taken from LEGACY_IV_BYTES.
	 */
	@Deprecated
	static EncConfBuilder aesWithLegacyIv(KeyAlias keyAlias) {
		return AES(keyAlias)
				.encInitializationVector(Optional.of(new InitializationVector(keyAlias, CryptoUtil.stringify(LEGACY_IV_BYTES))));
	}

	// placeholder key material
	@Deprecated
	private static final byte[] DES_EDE_KEY_BYTES = new byte[] {
			0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0
	};
	
	/**
	 * These 8 bytes match the DESede block size of 8 set in desEde(...).
	 */
	@Deprecated
	private static final byte[] DES_EDE_IV_BYTES = new byte[] {
			-114,18,57,-100,7,114,111,90
	};
	
    /**
     * Built from the 24-byte DES_EDE_KEY_BYTES array with the algorithm name "DESede".
     */
    @Deprecated
    public static final Key SECRET_KEY_DES_EDE = new SecretKeySpec(DES_EDE_KEY_BYTES, "DESede");

    public static final int DEFAULT_RADIX_16 = 16;

    /**
     * Unlike AES(...), this profile always sets an IV, the fixed DES_EDE_IV_BYTES. The key size is
     * 112 and the block size is 8.
     */
    static EncConfBuilder desEde(KeyAlias keyAlias) {
		EncBlockSize blockSize = new EncBlockSize(keyAlias, 8);
		
		return builder()
				.alias(keyAlias)
				.passwd(new KeyPasswd(keyAlias, RandomGenerator.randomAscii(20)))
				.keyUUID(new KeyUUID(keyAlias, java.util.UUID.randomUUID().toString()))
				.keyAlgorithm(new KeyAlgorithm(keyAlias, "DESede"))
				.keySize(new KeySize(keyAlias, 112))
				.encTransformation(new EncTransformation(keyAlias, "DESede/CBC/PKCS5Padding"))
				.encBlockSize(blockSize)
				.encInitializationVector(Optional.of(new InitializationVector(keyAlias, CryptoUtil.stringify(DES_EDE_IV_BYTES))))
				.keyBytes(Optional.empty())
				.keyVisible(Optional.empty())
				.keyLabel(Optional.empty())
				.keyOrganization(Optional.empty());
	}

	/**
	 * RSA profiles leave keyUUID empty, whereas AES and DESede generate one.
	 */
	static EncConfBuilder rsa2048Oaep(KeyAlias keyAlias) {
		int size = 2048;
		KeySize keySize = new KeySize(keyAlias, size);
		// OAEP limit: key bytes - 2 * SHA-256 digest length (32) - 2
		EncBlockSize blockSize = new EncBlockSize(
				keyAlias, 
				(int)(Math.ceil(size/8) - 2 * Math.ceil(32.0) - 2));
		
		
		return builder()
				.alias(keyAlias)
				.passwd(new KeyPasswd(keyAlias, RandomGenerator.randomAscii(20)))
				.keyAlgorithm(new KeyAlgorithm(keyAlias, "RSA")) 
				.keySize(keySize)
				.encTransformation(new EncTransformation(
						keyAlias, 
						"RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING"))
				.encBlockSize(blockSize)
				.keyUUID(Optional.empty())
				.keyBytes(Optional.empty())
				.encInitializationVector(Optional.empty())
				.keyVisible(Optional.empty())
				.keyLabel(Optional.empty())
				.keyOrganization(Optional.empty());
	}
	 
    @Deprecated 
    static EncConfBuilder rsa1024NoPadding(KeyAlias keyAlias) {
    	// 1024 bits is insecure - use rsa2048Oaep(keyAlias) profile
    	int size = 1024;
		KeySize keySize = new KeySize(keyAlias, size);
		// Worked for 1024: (1024*2)/16 + 3 = 128 + 3 = 131.
		EncBlockSize blockSize = new EncBlockSize(keyAlias, ((size*2)/16)+3);
    	
		return builder()
				.alias(keyAlias)
				.passwd(new KeyPasswd(keyAlias, RandomGenerator.randomAscii(20)))
				.keyAlgorithm(new KeyAlgorithm(keyAlias, "RSA")) 
				.keySize(keySize)
				.encTransformation(new EncTransformation(keyAlias, "RSA/NONE/NoPadding"))
				.encBlockSize(blockSize)
				.keyBytes(Optional.empty())
				.keyUUID(Optional.empty())
				.encInitializationVector(Optional.empty())
				.keyVisible(Optional.empty())
				.keyLabel(Optional.empty())
				.keyOrganization(Optional.empty());
	}
    
    /**
     * Builder for a configuration without algorithm, transformation or key size.
     */
	public static EncConfBuilder plain(Supplier<KeyAlias> aliasSupplier) {
		
		// The supplier is called once, so every property in the builder shares this alias.
		KeyAlias alias = aliasSupplier.get();
		
		// Algorithm, transformation, UUID, label and organization carry null values, and both
		// sizes are 0. keyVisible is present and false, while label and organization are present
		// Optionals wrapping null values.
		return builder()
			.alias(alias)
			.passwd(new KeyPasswd(alias, RandomGenerator.randomAscii(20)))
			.keyUUID(new KeyUUID(alias, null))
			.keyAlgorithm(new KeyAlgorithm(alias, (String)null))
			.keySize(new KeySize(alias, 0))
			.encTransformation(new EncTransformation(alias, null))
			.encBlockSize(new EncBlockSize(alias, 0))
			.keyBytes(Optional.empty())
			.encInitializationVector(Optional.empty())
			.keyVisible(Optional.of(new KeyVisible(alias, false)))
			.keyLabel(Optional.of(new KeyLabel(alias, null)))
			.keyOrganization(Optional.of(new KeyOrganization(alias, null)));
	}
    
	/**
	 * Builds a configuration from stored key properties.
	 */
	public static EncConf from(KeyProperties props) {
		// KeyProperties carries no transformation, block size, key bytes or IV, so these become
		// null, 0 or empty. A null UUID, label or organization becomes an empty Optional, and the
		// UUID is stored in its string form.
		KeyAlias alias = new KeyAlias(props.getKeyAlias());
		KeyPasswd passwd = new KeyPasswd(alias, props.getKeyPasswd());
		EncConfBuilder builder = EncConf.builder()
				.alias(alias)
				.passwd(passwd)
				.keyAlgorithm(new KeyAlgorithm(alias, props.getKeyAlg()))
				.keySize(new KeySize(alias, props.getKeySize()))
				.keyUUID(Optional.ofNullable(props.getKeyUuid()).map(v -> new KeyUUID(alias, v.toString())))
				.encTransformation(new EncTransformation(alias, null))
				.encBlockSize(new EncBlockSize(alias, 0))
				.keyBytes(Optional.empty())
				.encInitializationVector(Optional.empty())
				.keyVisible(Optional.of(new KeyVisible(alias, props.isKeyVisible())))
				.keyLabel(Optional.ofNullable(props.getKeyLabel()).map(v -> new KeyLabel(alias, v)))
				.keyOrganization(Optional.ofNullable(props.getKeyOrganization()).map(v -> new KeyOrganization(alias, v)));
		
		return builder.build();
    }
	
	@Override
	public String getConfId() {
		return this.alias.confId();
	}
	
	/**
	 * Declaring toString stops Lombok generating its own, so the output is only the conf id and no
	 * other field values.
	 */
	@Override
	public String toString() {
		return getConfId();
	}
	
	/**
	 * When the property is absent, a fresh one from newProp is created and passed through
	 * from(...) instead. The result is therefore empty only if from(...) itself returns null,
	 * which Optional.map turns into empty.
	 */
	private <T extends EncProperty<?>> Optional<T> resolveOptional(
			Optional<T> prop, Supplier<T> newProp,
			Configuration props, 
    		@Nullable Configuration init) {
        // The cast is unchecked because from(...) is declared to return a wider property type than
        // T.
        Optional<T> maybe = prop.map(id -> (T)id.from(props, init));
        if(maybe.isPresent()) {
        	return maybe;
        } else {        
        	return
        		Optional.of(newProp.get())
        			.map(p -> (T)p.from(props, init));
        }
	}
	
    
	/**
	 * The six required properties must be non-null or this throws. Empty optional properties are
	 * replaced with new null-valued properties before binding, so one call can fill fields that
	 * were empty. Those new properties use this instance's current alias, not the alias just
	 * rebound from props.
	 */
	@Override
	public EncConf from(Configuration props, 
			@Nullable Configuration init) {
		return new EncConf(
	    		(KeyAlias) this.getAlias().from(props, init),
        		(KeyPasswd) this.getPasswd().from(props, init),
        		(KeyAlgorithm) this.getKeyAlgorithm().from(props, init),
        		(KeySize) this.getKeySize().from(props, init),
        		(EncTransformation) this.getEncTransformation().from(props, init),
        		(EncBlockSize) this.getEncBlockSize().from(props, init),
        		resolveOptional(getKeyUUID(), () -> new KeyUUID(getAlias(), null), props, init),
        		resolveOptional(getKeyBytes(), () -> new SecretKeyBytes(getAlias(), null), props, init),
        		resolveOptional(getEncInitializationVector(), () -> new InitializationVector(getAlias(), null), props, init),
        		resolveOptional(getKeyVisible(), () -> new KeyVisible(getAlias(), null), props, init),
        		resolveOptional(getKeyLabel(), () -> new KeyLabel(getAlias(), null), props, init),
        		resolveOptional(getKeyOrganization(), () -> new KeyOrganization(getAlias(), null), props, init)
			);
	}
	
	@Override
	public EncConf from(Configuration stored) {
		// Same as from(stored, init) with no second configuration.
		return from(stored, null);
	}
	
	@Override
	public EncConf resolve(ConfigurationInterpolator interpolator,
    		@Nullable ConfigurationDecoder decoder)  {
		// Only the password receives the decoder; every other property resolves with a null
		// decoder. Unlike from(...), empty optional fields stay empty here.
		return new EncConf(
	    		(KeyAlias) this.getAlias().resolve(interpolator, null),
        		(KeyPasswd) this.getPasswd().resolve(interpolator, decoder),
        		(KeyAlgorithm) this.getKeyAlgorithm().resolve(interpolator, null),
        		(KeySize) this.getKeySize().resolve(interpolator, null),
        		(EncTransformation) this.getEncTransformation().resolve(interpolator, null),
        		(EncBlockSize) this.getEncBlockSize().resolve(interpolator, null),
        		this.getKeyUUID().map(p -> (KeyUUID) p.resolve(interpolator, null)),
        		this.getKeyBytes().map(p -> (SecretKeyBytes) p.resolve(interpolator, null)),
        		this.getEncInitializationVector().map(p -> (InitializationVector) p.resolve(interpolator, null)),
        		this.getKeyVisible().map(p -> (KeyVisible) p.resolve(interpolator, null)),
        		this.getKeyLabel().map(p -> (KeyLabel) p.resolve(interpolator, null)),
        		this.getKeyOrganization().map(p -> (KeyOrganization) p.resolve(interpolator, null))
			);
	}
	
	/**
	 * Missing IV or key bytes are replaced with null-valued properties under the same alias, so
	 * EncryptionProperties always receives non-null objects.
	 */
	public EncryptionProperties toEncProps() {
        return new EncryptionProperties(
        		getEncBlockSize(),
        		encInitializationVector.orElse(new InitializationVector(getAlias(), null)),
        		getEncTransformation(), 
        		getKeySize(), 
        		getKeyAlgorithm(),
        		getKeyBytes().orElse(new SecretKeyBytes(getAlias(), null)));
	}
	
	/**
	 * A null password is stored as "", and a missing visibility flag as false. A UUID property
	 * whose value is null maps to an empty Optional and so to null. A non-null value that is not a
	 * valid UUID makes UUID.fromString throw IllegalArgumentException. Transformation, block size,
	 * key bytes and IV are not written, so from(KeyProperties) cannot restore them.
	 */
	public KeyProperties toProps() {
		return KeyProperties.builder()
		.confId(getConfId())
		.keyAlias(getAlias().value())
		.keyPasswd(
			getPasswd().value() != null?
				getPasswd().value() : "")
		.keyUuid(
			getKeyUUID()
				.map(Property::value)
				.map(UUID::fromString)
				.orElse(null))
			.keyLabel(getKeyLabel().map(Property::value).orElse(null))
			.keyOrganization(getKeyOrganization().map(Property::value).orElse(null))
			.keyVisible(getKeyVisible().map(Property::value).orElse(false))
			.keyAlg(getKeyAlgorithm().value())
			.keySize(getKeySize().value())
		.build();
	}

	
}
