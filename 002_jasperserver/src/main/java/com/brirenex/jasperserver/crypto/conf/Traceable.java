/*
 * Lets a configuration report each key lookup to an optional tracer as a pair of key and result.
 */
package com.brirenex.jasperserver.crypto.conf;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface Traceable<T extends Configuration> {

    void setTracer(@Nullable Consumer<Pair<String, Boolean>> tracer);
    @Nullable Consumer<Pair<String, Boolean>> getTracer();

    default boolean trace(@NonNull final String key,
                          @NonNull final Function<String, Boolean> target) {

        Objects.requireNonNull(target);
        // The target must return a non-null Boolean, because the result is unboxed on return; the
        // tracer is told only when one is set.
        final Boolean result = target.apply(key);
        if (this.getTracer() != null) {
            this.getTracer().accept(Pair.of(key, result));
        }
        return result;
    }
}
