/*
 * Base for migrations that caches the version pair from the Migration interface's default
 * getVersion. Equality and hashing depend only on that pair, so two instances of the same class
 * with equal pairs are equal.
 */
package com.brirenex.jasperserver.crypto;

import com.vdurmont.semver4j.Semver;

import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.initialization.qual.NotOnlyInitialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class BaseMigration implements Migration {
    protected @Nullable @NotOnlyInitialized Pair<Semver, Semver> version;

    @Override
    public Pair<Semver, Semver> getVersion() {
        // The interface default is computed on the first call only, and later calls return the
        // cached pair.
        if (version == null) {
            version = Migration.super.getVersion();
        }
        return version;
    }

    @Override
    public boolean equals(@NonNull Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaseMigration that = (BaseMigration) o;
        return getVersion().equals(that.getVersion());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getVersion());
    }
}
