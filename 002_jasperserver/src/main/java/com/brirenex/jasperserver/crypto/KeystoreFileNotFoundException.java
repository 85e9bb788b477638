/*
 * Unchecked exception reporting that the keystore file location could not be resolved; both
 * constructors use the fixed MESSAGE.
 */
package com.brirenex.jasperserver.crypto;

import org.apache.log4j.Logger;
import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

public class KeystoreFileNotFoundException extends RuntimeException {
    public static final @NonNull @UnknownKeyFor @Initialized String MESSAGE = "Failed to resolve location to the keystore file.";

    public KeystoreFileNotFoundException() {
        super(MESSAGE);
    }

    /**
     * Logs MESSAGE at error level while the exception is being built, so the log entry appears
     * even if the exception is never thrown.
     */
    public KeystoreFileNotFoundException(@NonNull @UnknownKeyFor @Initialized Logger logger) {
        super(MESSAGE);
        logger.error(MESSAGE);
    }

}
