/*
 * Lets a configuration source encode password values as it returns them, using the encoder its
 * implementer supplies. A value is encoded only when an encoder is set, the value is a String and
 * the key looks like a password. Anything else comes back unchanged, such as a list value, or any
 * value while getConfigurationEncoder() returns null.
 */
package com.brirenex.jasperserver.crypto.conf;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

public interface PlaintextPasswordsEncoded {

  @UnknownKeyFor
  @NonNull @Initialized
  String KEYPASS_SUFFIX = ".keypass";
  @UnknownKeyFor
  @NonNull @Initialized
  String KEYPWD_SUFFIX = ".key.pwd";

  @Nullable
  @UnknownKeyFor
  @Initialized ConfigurationEncoder getConfigurationEncoder();

  /**
   * The name ksPwd matches in any case, but the suffixes are case-sensitive, so "db.keypass"
   * matches and "db.KEYPASS" does not.
   */
  default @UnknownKeyFor @NonNull @Initialized boolean isPasswordProp(@UnknownKeyFor @NonNull @Initialized String key) {
    // a password is recognized by the key name or its suffix only
    return key.equalsIgnoreCase("ksPwd") || key.endsWith(KEYPASS_SUFFIX) || key.endsWith(KEYPWD_SUFFIX);
  }

  default @UnknownKeyFor @NonNull @Initialized Object encodeIfPassword(@UnknownKeyFor @NonNull @Initialized String key, @UnknownKeyFor @NonNull @Initialized Object value) {
    return getConfigurationEncoder() != null && value instanceof String && isPasswordProp(key) ?
        getConfigurationEncoder().encode((String) value) : value;
  }

}
