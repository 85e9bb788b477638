/*
 * Holds the settings of the "keystore" group, with each constant wrapping one Property that
 * carries its key, its configured value and its resolution. from() replaces that Property with the
 * one returned by reading the stored and optional initial Configuration, and resolve() replaces it
 * again with the interpolated result. Enum constants are single instances, so these replacements
 * change state seen by every user of the constant. resolve() drops the decoder by default, and
 * only STORE_PASSWD forwards it.
 */
package com.brirenex.jasperserver.crypto.conf;

import com.brirenex.jasperserver.crypto.ConfGroup;
import com.brirenex.jasperserver.crypto.properties.CertificateSignatureAlgorithm;
import com.brirenex.jasperserver.crypto.properties.CertificateX509DirName;
import com.brirenex.jasperserver.crypto.properties.KeystorePasswd;
import com.brirenex.jasperserver.crypto.properties.KeystoreVersion;
import com.brirenex.jasperserver.crypto.properties.Property;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ConfigurationDecoder;
import org.apache.commons.configuration2.interpol.ConfigurationInterpolator;
import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

public enum KeystoreEnc implements ConfGroup {

  CERTIFICATE_X509_DIR_NAME(new CertificateX509DirName()),
  CERTIFICATE_SIGNATURE_ALG(new CertificateSignatureAlgorithm()),

  /**
   * The cast to KeystoreEnc lets this constant body, an anonymous subclass, write the enum's
   * private property field, which is not inherited and so cannot be reached through this alone.
   */
  STORE_PASSWD(new KeystorePasswd()) {
    // unlike the other constants, the password passes the decoder on
    @Override
    public @UnknownKeyFor @NonNull @Initialized KeystoreEnc resolve(@UnknownKeyFor @NonNull @Initialized ConfigurationInterpolator ci,
                                                                    @UnknownKeyFor @Nullable @Initialized ConfigurationDecoder cd) {
      ((KeystoreEnc) this).property = value().resolve(ci, cd);
      return this;
    }
  },
  /**
   * version() casts the current property to KeystoreVersion, so it throws ClassCastException if
   * from() or resolve() have replaced it with a Property of another type; value() returns the same
   * object under the narrower type.
   */
  STORE_VERSION(new KeystoreVersion()) {
    public @UnknownKeyFor @NonNull @Initialized KeystoreVersion version() {
      return (KeystoreVersion)super.getProperty();
    }

    @Override
    public @UnknownKeyFor @NonNull @Initialized Property value() {
      return version();
    }
  },
;

  public static final @UnknownKeyFor @NonNull @Initialized String ID = "keystore";

  /**
   * Starts as the Property given to the constructor and is replaced on each from() and resolve()
   * call.
   */
  private @NonNull @UnknownKeyFor @Initialized Property<@UnknownKeyFor @NonNull @Initialized ?> property;

  /**
   * @param property the property instance backing this constant
   */
  KeystoreEnc(@NonNull @UnknownKeyFor @Initialized Property<@UnknownKeyFor @NonNull @Initialized ?> property) {
    this.property = property;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @UnknownKeyFor @NonNull @Initialized String getConfId() {
    return ID;
  }

  public @NonNull @UnknownKeyFor @Initialized Property<@UnknownKeyFor @NonNull @Initialized ?> getProperty() {
    return property;
  }

  public @UnknownKeyFor @NonNull @Initialized Property<@UnknownKeyFor @NonNull @Initialized ?> value() {
    return property;
  }

  /**
   * @return basically a result of {@link Property#key()} method
   */
  @Override
  public @UnknownKeyFor @NonNull @Initialized String toString() {
    return property.key();
  }

  // these methods apply the call to the internal property instance
  // and return the current constant
  @Override
  public @UnknownKeyFor @NonNull @Initialized KeystoreEnc from(@UnknownKeyFor @NonNull @Initialized Configuration stored,
                                                               @UnknownKeyFor @NonNull @Initialized Configuration initial) {
    property = property.from(stored, initial);
    return this;
  }

  @Override
  public @UnknownKeyFor @NonNull @Initialized KeystoreEnc from(@UnknownKeyFor @NonNull @Initialized Configuration stored) {
    property = property.from(stored, null);
    return this;
  }

  @Override
  public @UnknownKeyFor @NonNull @Initialized KeystoreEnc resolve(@UnknownKeyFor @NonNull @Initialized ConfigurationInterpolator ci,
                                        @UnknownKeyFor @Nullable @Initialized ConfigurationDecoder cd) {
    // For every constant except STORE_PASSWD the decoder is not used: null goes to the Property,
    // so values are interpolated but not decoded.
    property = property.resolve(ci, null);
    return this;
  }

}
