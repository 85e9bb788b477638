/*
 * Applies the same Base64 wrapping as the plain variant, on top of SynchronizingFileSystem.
 * Content read from the URL is decoded and content written is encoded, with the parent's stream
 * handling underneath.
 */
package com.brirenex.jasperserver.crypto.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.checkerframework.checker.nullness.qual.NonNull;

public class Base64SynchronizingFileSystem extends SynchronizingFileSystem {


    @Override
    @NonNull public InputStream getInputStream(@NonNull URL url) throws @NonNull ConfigurationException {
        return new Base64InputStream(super.getInputStream(url));
    }

    @Override
    @NonNull public OutputStream getOutputStream(@NonNull URL url) throws @NonNull ConfigurationException {
        // Close this stream so the trailing encoded bytes reach the underlying output.
        return new Base64OutputStream(super.getOutputStream(url));
    }
}
