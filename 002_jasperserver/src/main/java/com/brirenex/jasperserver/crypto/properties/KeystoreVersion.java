/*
 * Property holding a Semver parsed in NPM mode under the name keystore.version. Its of method
 * parses text into a new instance that keeps this one's key.
 */
package com.brirenex.jasperserver.crypto.properties;

import com.vdurmont.semver4j.Semver;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Version of the keystore layout. A new instance carries the version this code writes.
 */
public class KeystoreVersion extends Property<Semver> {

    public static final @NonNull String NAME = "keystore.version";
    public static final @NonNull String CURRENT = "1.0.0";

    public KeystoreVersion() {
        this(NAME, new Semver(CURRENT, Semver.SemverType.NPM));
    }

    public KeystoreVersion(@NonNull String name, @Nullable Semver value) {
        super(name, value);
    }

    @Override public @NonNull KeystoreVersion of(@NonNull String value) {
        // The Semver constructor throws on text that is not a valid version, so a malformed stored
        // value fails when this lambda runs.
        return this.checkAndGet(value, v->new KeystoreVersion(key(), new Semver(v, Semver.SemverType.NPM)));
    }
}
