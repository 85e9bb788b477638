/*
 * Wraps another Commons Configuration, forwarding every property read, write, clear, emptiness
 * check and key listing to it, and adds typed lookups that return keys and key pairs as Secret
 * objects. getKey first asks the conversion handler for a Secret. If that conversion fails, it
 * reads the value as a string, parses it with CryptoUtil and builds a SecretKeySpec whose
 * algorithm comes from the KeyAlgorithm setting for the same alias. getKeyPair has no such
 * fallback.
 */
package com.brirenex.jasperserver.crypto.conf;

import com.brirenex.jasperserver.crypto.CryptoUtil;
import com.brirenex.jasperserver.crypto.properties.KeyAlgorithm;
import com.brirenex.jasperserver.crypto.properties.KeyAlias;
import com.brirenex.jasperserver.crypto.properties.KeyPasswd;

import java.security.Key;
import java.security.KeyPair;
import java.util.Iterator;
import java.util.Optional;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.configuration2.AbstractConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ConfigurationDecoder;
import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class KeyConfiguration extends AbstractConfiguration {
  private final @NonNull Configuration configuration;

  public KeyConfiguration(@NonNull Configuration configuration) {
    this.configuration = configuration;
  }

  public @NonNull Configuration getConfiguration() {
    return this.configuration;
  }

  @Override
  public @Nullable ConfigurationDecoder getConfigurationDecoder() {
    // Only an AbstractConfiguration exposes a decoder, so any other wrapped Configuration yields
    // null here.
    if (this.configuration instanceof AbstractConfiguration) {
      return ((AbstractConfiguration)this.configuration).getConfigurationDecoder();
    } else {
      return null;
    }
  }

  @Override
  protected @Nullable Object getPropertyInternal(@NonNull String key) {
    return this.configuration.getProperty(key);
  }

  @Override
  protected void addPropertyInternal(
      @NonNull String key,
      @NonNull Object obj) {
    this.configuration.addProperty(key, obj);
  }

  /**
   * These deprecated hooks write to and clear the wrapped configuration in the same way as the
   * Internal variants.
   */
  @SuppressWarnings("deprecation")
  @Override
  protected void addPropertyDirect(
      @NonNull String key,
      @NonNull Object value) {
    this.configuration.addProperty(key, value);
  }

  @Override
  protected boolean isEmptyInternal() {
    return this.configuration.isEmpty();
  }

  @Override
  protected boolean containsKeyInternal(@NonNull String key) {
    return this.configuration.containsKey(key);
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void clearPropertyDirect(@NonNull String key) {
    this.configuration.clearProperty(key);
  }

  @Override
  protected void setPropertyInternal(
      @NonNull String key,
      @NonNull Object value) {
    this.configuration.setProperty(key, value);
  }

  @Override
  protected @NonNull Iterator<@NonNull String> getKeysInternal() {
    return this.configuration.getKeys();
  }

  /**
   * With no default, a present value that converts to null comes back as null.
   */
  public @Nullable Secret<@NonNull Key> getKey(@NonNull String key) {
    return this.getKey(key, null);
  }

  public @Nullable Secret<@NonNull Key> getKey(
      @NonNull String key,
      @Nullable Secret<@NonNull Key> defaultValue) {
    // A missing property returns null at once, so defaultValue applies only when a present value
    // converts to null or, in the fallback path, is blank.
    Object value = this.configuration.getProperty(key);
    if (value == null) {
      return null;
    }

    try {
      // Conversion uses this object's handler and interpolator, so variables in the raw value are
      // resolved before conversion.
      value = ObjectUtils.defaultIfNull(
          getConversionHandler().to(value, Secret.class, getInterpolator()),
          defaultValue);
    } catch (ConversionException cex) {
      // Not a secret reference: treat the value as an encoded raw key
      value = ObjectUtils.defaultIfNull(
          getConversionHandler().to(value, String.class, getInterpolator()),
          null);
      // The property key doubles as the alias. The algorithm is looked up for that alias in the
      // wrapped configuration, and the key supplier ignores the alias and password it receives and
      // always returns the same parsed spec. A null or blank string falls back to defaultValue,
      // cast to Secret.Key.
      KeyAlias alias = new KeyAlias(key);
      value = Optional.ofNullable(value)
          .map(String.class::cast)
          .filter(StringUtils::isNotBlank)
          .map(CryptoUtil::parse)
          .map(v -> new SecretKeySpec(v, new KeyAlgorithm(alias, "").from(this.configuration, null).toString()))
          .map(k -> new Secret.Key(alias, new KeyPasswd(alias, ""), (secretAlias, passwd) -> k))
          .orElse((Secret.Key) defaultValue);
    }

    if (value == null) {
      return null;
    }

    if (value instanceof Secret.Key) {
      return (Secret.Key)value;
    }

    // A stored key pair is exposed through its private key. The supplier returns null while the
    // pair is not present.
    if (value instanceof Secret.KeyPair) {
      Secret.KeyPair keyPair = (Secret.KeyPair) value;
      return new Secret.Key(
          keyPair.getAlias(),
          keyPair.getPasswd(),
          (alias, keyPasswd) -> keyPair.isPresent() ? keyPair.get().getPrivate() : null);
    }

    // Any other converted type, such as another Secret subtype given as defaultValue, is rejected.
    throw new ConversionException(String.format(
        "Key '%s' cannot be converted to class %s.",
        key,
        Secret.Key.class.getName()));
  }

  public @Nullable Secret<@NonNull KeyPair> getKeyPair(@NonNull String key) {
    return this.getKeyPair(key, null);
  }

  public @Nullable Secret<@NonNull KeyPair> getKeyPair(
      @NonNull String key,
      @Nullable Secret<@NonNull KeyPair> defaultValue) {
    // As in getKey, an absent property returns null without consulting defaultValue.
    Object value = this.configuration.getProperty(key);
    if (value == null) {
      return null;
    }

    try {
      value = ObjectUtils.defaultIfNull(
          (Secret) getConversionHandler().to(value, Secret.KeyPair.class, getInterpolator()),
          defaultValue);
    } catch (ConversionException cex) {
      // Unlike getKey, there is no raw-string fallback for pairs. Any conversion failure is
      // rethrown under this key's name, with the original exception as its cause.
      throw new ConversionException(String.format(
          "Key '%s' cannot be converted to class %s.",
          key,
          Secret.KeyPair.class.getName()),
          cex);
    }

    if (value == null) {
      return null;
    }

    // Only a Secret.KeyPair passes. A default of another Secret type falls through to the
    // exception below.
    if (value instanceof Secret.KeyPair) {
      return (Secret.KeyPair)value;
    }

    throw new ConversionException(String.format(
        "Key '%s' cannot be converted to class %s.",
        key,
        Secret.KeyPair.class.getName()));
  }
}
