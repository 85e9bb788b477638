/*
 * Stand-in for the report library's XML helper (the library is not fetched).
 * Only the members the project calls.
 */
package net.sf.jasperreports.engine.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.jasperreports.engine.JRException;

import org.w3c.dom.Document;

public final class JRXmlUtils {

    private JRXmlUtils() {
    }

    public static Document parse(InputStream is) throws JRException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            return factory.newDocumentBuilder().parse(is);
        } catch (Exception e) {
            throw new JRException("Failed to parse the XML document.", e);
        }
    }
}
