package com.brirenex.jasperserver.export.modules.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes and reads the beans of an export.
 */
public interface ObjectSerializer {

    void write(Object object, OutputStream out) throws IOException;

    /**
     * Importers cast the result to the bean class they expect, so read must return what write
     * stored.
     */
    Object read(InputStream in) throws IOException;
}
