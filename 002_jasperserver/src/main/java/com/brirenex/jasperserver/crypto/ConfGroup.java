/*
 * Contract for an identified group of configuration settings typed by a Property kind. A group is
 * built from a Configuration, optionally backed by a second one of defaults. It is then resolved
 * with an interpolator and decoder. Each step returns a ConfGroup, so calls can be chained.
 */
package com.brirenex.jasperserver.crypto;

import com.brirenex.jasperserver.crypto.properties.Property;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ConfigurationDecoder;
import org.apache.commons.configuration2.interpol.ConfigurationInterpolator;
import org.checkerframework.checker.nullness.qual.NonNull;

public interface ConfGroup<P extends Property<?>> {
    @NonNull
    String getConfId();

    @NonNull ConfGroup from(@NonNull Configuration configuration, @NonNull Configuration defaults);

    @NonNull ConfGroup from(@NonNull Configuration configuration);

    @NonNull ConfGroup resolve(@NonNull ConfigurationInterpolator interpolator, @NonNull ConfigurationDecoder decoder);
}
