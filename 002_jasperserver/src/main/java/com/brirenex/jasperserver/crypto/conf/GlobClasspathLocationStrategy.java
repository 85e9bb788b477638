/*
 * Locates a configuration file on the classpath, preferring a versioned copy. findResource tries
 * the thread's context class loader first, then the system loader. For each loader it lists the
 * root entries and picks the name of form "<x>__<version><resourceName>" with the highest semantic
 * version; otherwise it falls back to the plain resource name. versionOf both filters the names
 * and serves as the sort key.
 */
package com.brirenex.jasperserver.crypto.conf;

import com.brirenex.jasperserver.crypto.KeystoreManager;
import com.vdurmont.semver4j.Semver;
import com.vdurmont.semver4j.SemverException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.configuration2.io.ClasspathLocationStrategy;
import org.apache.commons.configuration2.io.FileLocator;
import org.apache.commons.configuration2.io.FileSystem;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class GlobClasspathLocationStrategy extends ClasspathLocationStrategy {
    /**
     * Messages go under KeystoreManager's logger name with an "(Initialization)" suffix.
     */
    private static final @NonNull Logger logger = LogManager.getLogger(KeystoreManager.class.getName() + "(Initialization)");

    @Override
    public URL locate(FileSystem fileSystem, FileLocator locator) {
        URL url = null;

        // A null or empty file name locates nothing, and locate returns null.
        if (!StringUtils.isEmpty(locator.getFileName())) {
            url = findResource(locator.getFileName());
        }

        return url;
    }

    static @Nullable URL findResource(@NonNull String resourceName) {
        URL url = null;

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {

            try (InputStream listing = loader.getResourceAsStream(".")) {
                // Lists the loader's root entries, expecting names like
                // "<x>__<version><resourceName>", and takes the newest version. A loader that
                // cannot list its root (a jar) lists none.
                List<String> files = listing == null ? Collections.emptyList() : IOUtils.readLines(listing, StandardCharsets.UTF_8.toString());

                // The filter guarantees no null version reaches the comparator, which would
                // otherwise throw NullPointerException.
                url = files.stream().filter(file -> versionOf(file, resourceName) != null)
                        .max(Comparator.comparing(file -> versionOf(file, resourceName)))
                        .map(loader::getResource).orElse(null);

            } catch (IOException e) {
                // A read failure is printed and leaves url null, so the plain-name fallback below
                // still runs.
                e.printStackTrace();
            }
            // without a versioned one, the resource of that name
            if (url == null) {
                url = loader.getResource(resourceName);
            }

            if (url != null) {
                logger.debug("Loading configuration from the context classpath (" + resourceName + ")");
            }
        }

        // The system loader is tried only when there is no context loader or it found nothing.
        if (url == null) {
            List<String> files = null;
            try (InputStream listing = ClassLoader.getSystemResourceAsStream(".")) {
                files = listing == null ? Collections.emptyList() : IOUtils.readLines(listing, StandardCharsets.UTF_8.toString());


                url = files.stream().filter(file -> versionOf(file, resourceName) != null)
                        .max(Comparator.comparing(file -> versionOf(file, resourceName)))
                        .map(ClassLoader::getSystemResource).orElse(null);

            } catch (IOException e) {
                e.printStackTrace();
            }
            if (url == null) {
                url = ClassLoader.getSystemResource(resourceName);
            }

            if (url != null) {
                logger.debug("Loading configuration from the system classpath (" + resourceName + ")");
            }
        }
        return url;
    }

    /**
     * The version of a name "<x>__<version><resourceName>"; null for other names and for a version
     * that does not parse.
     */
    private static @Nullable Semver versionOf(@NonNull String file, @NonNull String resourceName) {
        // For resourceName "conf.properties" and file "app__1.2.3conf.properties" (length 25):
        // start is 3+2=5, end is 25-15=10, and the version text is "1.2.3".
        int start = file.indexOf("__") + 2;
        int end = file.length() - resourceName.length();
        // start below 2 means the name has no "__"; start past end means the "__" falls inside the
        // resource-name part.
        if (start < 2 || !file.endsWith(resourceName) || start > end) {
            return null;
        }
        try {
            return new Semver(file.substring(start, end));
        } catch (SemverException e) {
            return null;
        }
    }
}
