package net.sf.jasperreports.engine.base;

import java.io.Serializable;

import net.sf.jasperreports.engine.JRPrintHyperlink;
import net.sf.jasperreports.engine.JRPrintHyperlinkParameters;

/**
 * Stand-in for the report library's printed hyperlink bean (net.sf.jasperreports, not fetched).
 */
public class JRBasePrintHyperlink implements JRPrintHyperlink, Serializable {

    private String hyperlinkAnchor;
    private Integer hyperlinkPage;
    private String hyperlinkReference;
    private String hyperlinkTooltip;
    private String linkTarget;
    private String linkType;
    private JRPrintHyperlinkParameters hyperlinkParameters;

    public String getHyperlinkAnchor() {
        return hyperlinkAnchor;
    }

    public void setHyperlinkAnchor(String hyperlinkAnchor) {
        this.hyperlinkAnchor = hyperlinkAnchor;
    }

    public Integer getHyperlinkPage() {
        return hyperlinkPage;
    }

    public void setHyperlinkPage(Integer hyperlinkPage) {
        this.hyperlinkPage = hyperlinkPage;
    }

    public String getHyperlinkReference() {
        return hyperlinkReference;
    }

    public void setHyperlinkReference(String hyperlinkReference) {
        this.hyperlinkReference = hyperlinkReference;
    }

    public String getHyperlinkTooltip() {
        return hyperlinkTooltip;
    }

    public void setHyperlinkTooltip(String hyperlinkTooltip) {
        this.hyperlinkTooltip = hyperlinkTooltip;
    }

    public String getLinkTarget() {
        return linkTarget;
    }

    public void setLinkTarget(String linkTarget) {
        this.linkTarget = linkTarget;
    }

    public String getLinkType() {
        return linkType;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public JRPrintHyperlinkParameters getHyperlinkParameters() {
        return hyperlinkParameters;
    }

    public void setHyperlinkParameters(JRPrintHyperlinkParameters hyperlinkParameters) {
        this.hyperlinkParameters = hyperlinkParameters;
    }
}
