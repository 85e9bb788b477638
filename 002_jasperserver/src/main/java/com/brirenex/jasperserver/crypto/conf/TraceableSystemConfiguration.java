/*
 * System-properties configuration that reports each key-existence check to the tracer set through
 * setTracer, as a key and its result.
 */
package com.brirenex.jasperserver.crypto.conf;

import java.util.function.Consumer;

import org.apache.commons.configuration2.SystemConfiguration;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.initialization.qual.NotOnlyInitialized;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TraceableSystemConfiguration
        extends SystemConfiguration
        implements Traceable<TraceableSystemConfiguration> {

    @NotOnlyInitialized
    private @Nullable Consumer<Pair<String, Boolean>> tracer;

    @Override
    public @Nullable Consumer<Pair<String, Boolean>> getTracer() {
        return this.tracer;
    }

    @Override
    public void setTracer(@Nullable final Consumer<Pair<String, Boolean>> tracer) {
        this.tracer = tracer;
    }

    @Override
    protected boolean containsKeyInternal(final String key) {
        // The lambda calls the inherited lookup, so the answer is unchanged; trace only adds the
        // report, and does nothing extra while no tracer is set.
        return this.trace(key, k -> super.containsKeyInternal(k));
    }
}
