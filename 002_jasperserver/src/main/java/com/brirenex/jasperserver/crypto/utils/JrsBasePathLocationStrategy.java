/*
 * Locates a file with the base-path strategy and, when it is found, checks through CryptoUtil
 * whether the current user's permissions on it pass, logging at most one warning per JVM. The
 * located URL is returned whether or not the check passes.
 */
package com.brirenex.jasperserver.crypto.utils;

import com.brirenex.jasperserver.crypto.CryptoUtil;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.configuration2.io.BasePathLocationStrategy;
import org.apache.commons.configuration2.io.FileLocator;
import org.apache.commons.configuration2.io.FileSystem;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;

public class JrsBasePathLocationStrategy extends BasePathLocationStrategy {

    private static final @NonNull Logger LOGGER = LogManager.getLogger("com.brirenex.jasperserver.crypto.KeystoreManager(Initialization)");

    /**
     * Shared by every instance and by both warning paths, so once either message is logged no
     * further permission warnings appear.
     */
    private static @NonNull AtomicBoolean warningLogged = new AtomicBoolean();


    @Override
    public @NonNull URL locate(@NonNull
    final
    FileSystem fileSystem,
                                     @NonNull
    final
    FileLocator locator) {

        URL location = super.locate(fileSystem, locator);
        if (location == null) return null;

        try {
            // A URL that cannot become a URI skips the check silently, and the location is still
            // returned.
            Path path = Paths.get(location.toURI());
            if (!CryptoUtil.checkPermissions(path, true)) {
                if (!warningLogged.get()) {
                    LOGGER.warn("Current system user can't modify keystore.");
                    warningLogged.set(true);
                }
            }
        } catch (URISyntaxException ex) {
            // Ignore
        } catch (CryptoUtil.KeystoreFilePermissionsException ex) {
            if (!warningLogged.get()) {
                LOGGER.warn(ex.getMessage());
                warningLogged.set(true);
            }
        }

        return location;
    }


}
