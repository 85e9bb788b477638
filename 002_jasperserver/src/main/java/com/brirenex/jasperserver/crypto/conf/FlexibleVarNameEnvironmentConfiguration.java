package com.brirenex.jasperserver.crypto.conf;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.collections.iterators.TransformIterator;
import org.apache.commons.configuration2.EnvironmentConfiguration;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.initialization.qual.NotOnlyInitialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Exposes environment variables under dotted names and reports each lookup to the tracer.
 */
public class FlexibleVarNameEnvironmentConfiguration extends EnvironmentConfiguration implements Traceable<FlexibleVarNameEnvironmentConfiguration> {
    @NotOnlyInitialized
    private @Nullable Consumer<Pair<String,Boolean>> tracer;
    private @NonNull Map<String, String> keyMap = new HashMap<>();

    @Override
    public @Nullable Consumer<Pair<String,Boolean>> getTracer() {
        return tracer;
    }

    @Override
    public void setTracer(@Nullable Consumer<Pair<String,Boolean>> tracer){
        this.tracer=tracer;
    }

    @Override
    protected @NonNull boolean containsKeyInternal(@NonNull String key){
        // Names are resolved through keyMap, which is filled while keys are iterated.
        return trace(nameOf(key), name -> super.containsKeyInternal(name));
    }

    @Override
    protected @NonNull Iterator<String> getKeysInternal(){
        Iterator<String> originalKeys = super.getKeysInternal();

        // "__" becomes ".", single "_" are dropped; the original name is kept for lookups
        @SuppressWarnings("unchecked")
        Iterator<String> newKeys =  (Iterator<String>) new TransformIterator(originalKeys, key -> {
            // Example: "KEY__ALIAS_NAME" becomes "KEY.ALIASNAME". Names differing only in single
            // underscores collide, and the last one iterated wins.
            String newKey = key.toString().replaceAll("__", ".").replaceAll("_", "");
            keyMap.put(newKey, key.toString());
            return newKey;
        });

        return  newKeys;
    }

    @Override
    protected @Nullable Object getPropertyInternal(@NonNull String key){
        return super.getPropertyInternal(nameOf(key));
    }

    /**
     * The variable's name of a dotted key, null when there is none; a key not seen yet has the keys
     * iterated first.
     */
    private @Nullable String nameOf(@NonNull String key) {
        if (!keyMap.containsKey(key)) {
            getKeysInternal().forEachRemaining(k -> { });
        }
        return keyMap.get(key);
    }
}
