/*
 * Builder-parameter contract whose setTracer stores a key-lookup tracer and returns T for
 * chaining.
 */
package com.brirenex.jasperserver.crypto.conf;

import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;

public interface TracingBuilderProperties<T> {

    T setTracer(@NonNull final Consumer<Pair<String, Boolean>> tracer);
}
