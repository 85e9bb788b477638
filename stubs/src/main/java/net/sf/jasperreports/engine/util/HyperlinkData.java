package net.sf.jasperreports.engine.util;

import java.io.Serializable;

import net.sf.jasperreports.engine.JRPrintHyperlink;

/**
 * Stand-in for the report library's hyperlink data of an HTML export (net.sf.jasperreports, not fetched).
 */
public class HyperlinkData implements Serializable {

    private String id;
    private String selector;
    private String href;
    private JRPrintHyperlink hyperlink;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSelector() {
        return selector;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public JRPrintHyperlink getHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(JRPrintHyperlink hyperlink) {
        this.hyperlink = hyperlink;
    }
}
