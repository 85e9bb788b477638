/*
 * Default file system whose streams are Base64-coded: reads decode the file's Base64 text into raw
 * bytes, and writes encode the bytes as Base64. The returned output stream must be closed so that
 * the final encoded block is written.
 */
package com.brirenex.jasperserver.crypto.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.DefaultFileSystem;
import org.checkerframework.checker.nullness.qual.NonNull;

public class Base64FileSystem extends DefaultFileSystem {

    @Override @NonNull public InputStream getInputStream(@NonNull URL url) throws @NonNull ConfigurationException {
        return new Base64InputStream(super.getInputStream(url));
    }
    @Override @NonNull public OutputStream getOutputStream(@NonNull URL url) throws @NonNull ConfigurationException {
        return new Base64OutputStream(super.getOutputStream(url));
    }
}
