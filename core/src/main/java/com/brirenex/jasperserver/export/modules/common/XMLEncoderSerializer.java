/*
 * Writes one object per call with XMLEncoder and reads the first object back with XMLDecoder; each
 * call closes its encoder or decoder, and with it the stream passed in.
 */
package com.brirenex.jasperserver.export.modules.common;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes beans as JavaBeans XML.
 */
public class XMLEncoderSerializer implements ObjectSerializer {

    public void write(Object object, OutputStream out) {
        XMLEncoder encoder = new XMLEncoder(out);
        encoder.writeObject(object);
        encoder.close();
    }

    public Object read(InputStream in) {
        XMLDecoder decoder = new XMLDecoder(in);
        try {
            return decoder.readObject();
        } finally {
            decoder.close();
        }
    }
}
