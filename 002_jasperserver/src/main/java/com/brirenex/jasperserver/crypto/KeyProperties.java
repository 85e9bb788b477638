/*
 * Holds the settings for one key: configuration id, alias, password, organization, UUID, label,
 * visibility, algorithm and size. Lombok supplies the builder, accessors, equality, toString and
 * the no-arg and all-args constructors. Instances come from the builder, the constructors, or
 * from(), which reads them out of a Configuration through EncConf, while the with-methods return
 * copies with changed fields.
 */
package com.brirenex.jasperserver.crypto;

import com.brirenex.jasperserver.crypto.conf.EncConf;
import com.brirenex.jasperserver.crypto.properties.KeyAlias;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.With;

import org.apache.commons.configuration2.Configuration;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

import static java.util.Objects.nonNull;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class KeyProperties {

	private @Nullable String confId;

	@With
	private @Nullable String keyAlias;

	private @Nullable String keyPasswd;

	private @Nullable String keyOrganization;

	private @Nullable UUID keyUuid;

	private @Nullable String keyLabel;

	private @NonNull boolean keyVisible;

	@With
	private @Nullable String keyAlg;

	private @Nullable Integer keySize;

	/**
	 * This leaves the algorithm and size null, so the static key generators cannot be used on the
	 * result until they are set.
	 */
	public KeyProperties(@NonNull String keyAlias, @NonNull String keyPasswd) {
		this.keyAlias = keyAlias;
		this.keyPasswd = keyPasswd;
	}

	public KeyProperties(@NonNull String keyAlg, @Nullable Integer keySize) {
		this.keyAlg = keyAlg;
		this.keySize = keySize;
	}

	/**
	 * Returns a fresh char array on each call, and an empty array when no password is set.
	 */
	public char @NonNull[] keyPasswd() {return nonNull(this.keyPasswd)? this.keyPasswd.toCharArray(): new char[0];}

	public @NonNull KeyProperties withKeyAlgAndSize(@NonNull String alg, @NonNull int size) {
		// Returns this only when alg is the identical String object held in keyAlg and size equals
		// keySize; a null keySize never matches, so a copy is built.
		return keyAlg == alg && Integer.valueOf(size).equals(keySize) ? this : new KeyProperties(
			this.getConfId(),
			this.getKeyAlias(),
			this.getKeyPasswd(),
			this.getKeyOrganization(),
			this.getKeyUuid(),
			this.getKeyLabel(),
			this.isKeyVisible(),
			alg,
			size
		);
	}

	public static @NonNull KeyProperties from(@NonNull Configuration props, @NonNull String byKey) {
		// Builds an EncConf keyed by byKey, populates it from props and converts it back into
		// KeyProperties.
		final var conf = EncConf.plain(() -> new KeyAlias(byKey))
			.build()
			.from(props);
		return conf.toProps();
	}
}
