package com.brirenex.jasperserver.crypto.conf;

import com.brirenex.jasperserver.crypto.KeystoreManager;
import com.vdurmont.semver4j.Semver;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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

/**
 * Locates the configuration on the classpath by file name; an empty name yields null.
 */
public class GlobClasspathLocationStrategy extends ClasspathLocationStrategy {
    private static final @NonNull Logger logger = LogManager.getLogger(KeystoreManager.class.getName() + "(Initialization)");

    @Override
    public URL locate(FileSystem fileSystem, FileLocator locator) {
        URL url = null;

        if (!StringUtils.isEmpty(locator.getFileName())) {
            url = findResource(locator.getFileName());
        }

        return url;
    }

    static @Nullable URL findResource(@NonNull String resourceName) {
        URL url = null;

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {

            try {
                // Lists the loader's root entries, expecting names like
                // "<x>__<version>keystore-configuration.xml".
                List<String> files = IOUtils.readLines(loader.getResourceAsStream("."), StandardCharsets.UTF_8.toString());

                files.stream().filter(n -> n.endsWith("keystore-configuration.xml"))
                        .forEach(file -> {
                            if(file.endsWith("keystore-configuration.xml")){
                                // Parses the text from "__" onward as a semantic version; a name
                                // without "__" gives index -1 and throws.
                                new Semver(file.substring(file.indexOf("__")));
                            }
                        });

            } catch (IOException e) {
                e.printStackTrace();
            }

            if (url != null) {
                logger.debug("Loading configuration from the context classpath (" + resourceName + ")");
            }
        }

        // The system class loader is tried when the context loader is absent or found nothing.
        if (url == null) {
            List<String> files = null;
            try {
                files = IOUtils.readLines(ClassLoader.getSystemResourceAsStream("."), StandardCharsets.UTF_8.toString());


                files.stream().filter(n -> n.endsWith("keystore-configuration.xml"))
                        .forEach(file -> {
                            if(file.endsWith("keystore-configuration.xml")){
                                new Semver(file.substring(file.indexOf("__")));
                            }
                        });

            } catch (IOException e) {
                e.printStackTrace();
            }

            if (url != null) {
                logger.debug("Loading configuration from the system classpath (" + resourceName + ")");
            }
        }
        return url;
    }

}
