package net.sf.jasperreports.engine;

/**
 * Stand-in for the report library's printed hyperlink (net.sf.jasperreports, not fetched).
 */
public interface JRPrintHyperlink {

    String getHyperlinkAnchor();

    void setHyperlinkAnchor(String hyperlinkAnchor);

    Integer getHyperlinkPage();

    void setHyperlinkPage(Integer hyperlinkPage);

    String getHyperlinkReference();

    void setHyperlinkReference(String hyperlinkReference);

    String getHyperlinkTooltip();

    void setHyperlinkTooltip(String hyperlinkTooltip);

    String getLinkTarget();

    void setLinkTarget(String linkTarget);

    String getLinkType();

    void setLinkType(String linkType);

    JRPrintHyperlinkParameters getHyperlinkParameters();

    void setHyperlinkParameters(JRPrintHyperlinkParameters hyperlinkParameters);
}
