package com.brirenex.jasperserver.crypto.conf;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Applied to each value before it is cached, so callers receive the encoded form.
 */
@FunctionalInterface
public interface ConfigurationEncoder  {
    /**
     * Transforms the given value into its encoded form.
     *
     * @param value the value to encode
     *
     * @return the encoded value.
     */
    @NonNull String encode(@Nullable String value);
}
