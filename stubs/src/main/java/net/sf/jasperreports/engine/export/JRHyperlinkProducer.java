package net.sf.jasperreports.engine.export;

import net.sf.jasperreports.engine.JRPrintHyperlink;

/**
 * Stand-in for the report library's hyperlink producer (net.sf.jasperreports, not fetched):
 * turns a printed hyperlink into the link text an exporter writes.
 */
public interface JRHyperlinkProducer {

    String getHyperlink(JRPrintHyperlink hyperlink);
}
