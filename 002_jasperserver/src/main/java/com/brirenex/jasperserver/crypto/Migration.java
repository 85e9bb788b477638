/*
 * Defines a migration as a step that consumes a MigrationContext, with its version range and
 * description taken from its simple class name. The name is split on "__": segments that look like
 * versions become Semver values, and the text after the last delimiter becomes the description.
 */
package com.brirenex.jasperserver.crypto;

import com.vdurmont.semver4j.Semver;

import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

public interface Migration extends Consumer<MigrationContext> {

    @NonNull @UnknownKeyFor @Initialized String DELIMITER = "__";
    /**
     * asPredicate uses find rather than a full match, so a segment passes if any part of it
     * contains digits in this shape, for example "Fix2".
     */
    @NonNull @UnknownKeyFor @Initialized Predicate<@NonNull @UnknownKeyFor @Initialized String> VERSION_ONLY = Pattern.compile("[A-Z]?([0-9]+_?){1,3}").asPredicate();

    default @NonNull @UnknownKeyFor @Initialized Pair<@NonNull @UnknownKeyFor @Initialized Semver, @NonNull @UnknownKeyFor @Initialized Semver> getVersion() {
        String name = getName();
        // For example, "V1_2__2_0__Add_key" splits into "V1_2", "2_0" and "Add_key"; the last has
        // no digits and is dropped, and the other two become "V1.2" and "2.0".
        Semver[] versions = Stream.of(name.split(DELIMITER))
                .filter(VERSION_ONLY)
                .map(s -> s.replace("_", "."))
                .map(version -> new Semver(version, Semver.SemverType.NPM))
                .toArray(Semver[]::new);
        // Missing versions default to 0.0.0, and any matching segments after the second are
        // ignored.
        return Pair.of(
                versions.length > 0 ? versions[0] : new Semver("0.0.0", Semver.SemverType.NPM),
                versions.length > 1 ? versions[1] : new Semver("0.0.0", Semver.SemverType.NPM));
    }

    default @NonNull @UnknownKeyFor @Initialized String getDescription() {
        String name = getName();
        // The substring keeps the delimiter, so "__Add_key" becomes "  Add key" with two leading
        // spaces; a name with no "__" makes substring(-1) throw.
        return name.substring(name.lastIndexOf(DELIMITER)).replace("_", " ");
    }

    default @NonNull @UnknownKeyFor @Initialized String getName() {
        return getClass().getSimpleName();
    }
}
