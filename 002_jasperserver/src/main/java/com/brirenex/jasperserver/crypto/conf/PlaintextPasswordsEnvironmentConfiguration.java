/*
 * Reads configuration from the process environment, as its base class does, and adds two hooks.
 * Presence checks are routed through Traceable.trace, which has the tracer set here. Values read
 * for password-like keys pass through encodeIfPassword and the configuration encoder before the
 * caller sees them. Both fields start null, so until setConfigurationEncoder runs, values come
 * back as the environment holds them.
 */
package com.brirenex.jasperserver.crypto.conf;

import java.util.function.Consumer;

import org.apache.commons.configuration2.EnvironmentConfiguration;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.initialization.qual.NotOnlyInitialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

public class PlaintextPasswordsEnvironmentConfiguration extends EnvironmentConfiguration implements PlaintextPasswordsEncoded, Traceable<PlaintextPasswordsEnvironmentConfiguration> {

  @NotOnlyInitialized
  private @Nullable @UnknownKeyFor @Initialized Consumer<@UnknownKeyFor @NonNull @Initialized Pair<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized Boolean>> tracer;
  @NotOnlyInitialized
  private @Nullable @UnknownKeyFor @Initialized ConfigurationEncoder configurationEncoder;

  @Override
  public @Nullable @UnknownKeyFor @Initialized Consumer<@UnknownKeyFor @NonNull @Initialized Pair<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized Boolean>> getTracer() {
    return tracer;
  }

  @Override
  public void setTracer(@Nullable@UnknownKeyFor @Initialized Consumer<@UnknownKeyFor @NonNull @Initialized Pair<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized Boolean>> tracer) {
    this.tracer = tracer;
  }

  public void setConfigurationEncoder(@UnknownKeyFor @NonNull @Initialized ConfigurationEncoder configurationEncoder) {
    this.configurationEncoder = configurationEncoder;
  }

  @Override
  public @Nullable @UnknownKeyFor @Initialized ConfigurationEncoder getConfigurationEncoder() {
    return configurationEncoder;
  }

  @Override
  protected @UnknownKeyFor @NonNull @Initialized boolean containsKeyInternal(@UnknownKeyFor @NonNull @Initialized String key) {
    // The base check is wrapped in a lambda so that trace decides when it runs on the key, while
    // the lambda's super call still reaches EnvironmentConfiguration.
    return trace(key, k -> {
      return super.containsKeyInternal(k);
    });
  }

  @Override
  protected @UnknownKeyFor @NonNull @Initialized Object getPropertyInternal(@UnknownKeyFor @NonNull @Initialized String key) {
    // Encoding happens on every read and nothing is written back, so the environment value itself
    // stays as it was and each read encodes it again.
    return encodeIfPassword(key, super.getPropertyInternal(key));
  }

}
