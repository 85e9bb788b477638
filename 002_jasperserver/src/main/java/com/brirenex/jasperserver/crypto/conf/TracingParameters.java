/*
 * Builder parameters that carry a key-lookup tracer, given once at construction and replaceable
 * through the chaining setter.
 */
package com.brirenex.jasperserver.crypto.conf;

import java.util.function.Consumer;

import org.apache.commons.configuration2.builder.BasicBuilderParameters;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;

public class TracingParameters
        extends BasicBuilderParameters
        implements TracingBuilderProperties<TracingParameters> {

    public TracingParameters(@NonNull final Consumer<Pair<String, Boolean>> tracer) {
        setTracer(tracer);
    }

    @Override
    public @NonNull TracingParameters setTracer(@NonNull final Consumer<Pair<String, Boolean>> tracer) {
        // Kept in the inherited parameter map under the name tracer.
        this.storeProperty("tracer", tracer);
        return this;
    }
}
