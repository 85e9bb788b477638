package net.sf.jasperreports.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the report library's list of hyperlink parameters (net.sf.jasperreports, not fetched).
 */
public class JRPrintHyperlinkParameters implements Serializable {

    private final List<JRPrintHyperlinkParameter> parameters = new ArrayList<JRPrintHyperlinkParameter>();

    public List<JRPrintHyperlinkParameter> getParameters() {
        return parameters;
    }

    public void addParameter(JRPrintHyperlinkParameter parameter) {
        parameters.add(parameter);
    }
}
