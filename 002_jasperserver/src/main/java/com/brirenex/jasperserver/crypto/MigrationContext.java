/*
 * Carries the state that one migration run shares: the target configuration builder, the keystore,
 * the configurations, the paths and a validator. Lombok @Data generates getters, equals, hashCode,
 * toString and a constructor that takes every final field except executed, because executed is
 * initialized in place.
 */
package com.brirenex.jasperserver.crypto;

import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

import lombok.Data;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.builder.combined.CombinedConfigurationBuilder;
import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

@Data
public final class MigrationContext {

    private final @NonNull @UnknownKeyFor @Initialized CombinedConfigurationBuilder targetConfBuilder;
    private final @NonNull @UnknownKeyFor @Initialized JrsKeystore keystore;
    /**
     * The only field marked nullable; a migration reading it must allow for it being null.
     */
    private final @Nullable @UnknownKeyFor @Initialized Configuration initProperties;
    private final @NonNull @UnknownKeyFor @Initialized Configuration combinedView;
    private final @NonNull @UnknownKeyFor @Initialized Configuration properties;
    private final @NonNull @UnknownKeyFor @Initialized Configuration keystoreConfig;
    private final @NonNull @UnknownKeyFor @Initialized Path keystorePath;
    private final @NonNull @UnknownKeyFor @Initialized Path propertiesPath;
    private final @NonNull @UnknownKeyFor @Initialized KeystoreValidator validator;

    /**
     * Each context starts with its own empty list; the generated getter returns this same list, so
     * callers can add to it, and it also takes part in equals and hashCode.
     */
    private final @NonNull @UnknownKeyFor @Initialized List<@UnknownKeyFor @NonNull @Initialized Migration> executed = new LinkedList<>();

}
