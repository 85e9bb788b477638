/*
 * Builds, per request, a hyperlink producer that turns a report hyperlink into a URL starting a
 * report-execution flow. The URL is the request's context path, the flow controller mapping and a
 * _flowId query parameter, followed by each hyperlink parameter as an encoded name=value pair. The
 * _report parameter's value first passes through getParameterReportURI, which subclasses can
 * override to map the URI.
 */
package com.brirenex.jasperserver.war.action.hyperlinks;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRPrintHyperlink;
import net.sf.jasperreports.engine.JRPrintHyperlinkParameter;
import net.sf.jasperreports.engine.export.JRHyperlinkProducer;

import com.brirenex.jasperserver.api.JSExceptionWrapper;

/**
 * Makes the links of report-execution hyperlinks: a link to run the report named by the
 * hyperlink's "_report" parameter with the other parameters.
 */
public class ReportExecutionHyperlinkProducerFactory implements Serializable {

    public static final String REPORT_PARAMETER = "_report";

    private String flowControllerMapping = "flow.html";
    private String reportExecutionFlowId = "viewReportFlow";

    public void setFlowControllerMapping(String flowControllerMapping) {
        this.flowControllerMapping = flowControllerMapping;
    }

    public void setReportExecutionFlowId(String reportExecutionFlowId) {
        this.reportExecutionFlowId = reportExecutionFlowId;
    }

    public JRHyperlinkProducer getHyperlinkProducer(HttpServletRequest request, HttpServletResponse response) {
        return new HyperlinkProducer(request, response);
    }

    /**
     * As an inner class it reads the factory's current mapping and flow id at each getHyperlink
     * call.
     */
    public class HyperlinkProducer implements JRHyperlinkProducer {

        private final HttpServletRequest request;

        public HyperlinkProducer(HttpServletRequest request, HttpServletResponse response) {
            this.request = request;
        }

        public String getHyperlink(JRPrintHyperlink hyperlink) {
            StringBuffer link = new StringBuffer();
            // With context path "/app" and the defaults, the link starts
            // "/app/flow.html?_flowId=viewReportFlow".
            link.append(request.getContextPath()).append('/').append(flowControllerMapping)
                    .append("?_flowId=").append(reportExecutionFlowId);
            if (hyperlink.getHyperlinkParameters() != null) {
                for (Iterator it = hyperlink.getHyperlinkParameters().getParameters().iterator(); it.hasNext();) {
                    JRPrintHyperlinkParameter parameter = (JRPrintHyperlinkParameter) it.next();
                    Object value = parameter.getValue();
                    if (REPORT_PARAMETER.equals(parameter.getName())) {
                        // The cast needs a String or null value here; a value of any other type
                        // throws ClassCastException.
                        value = getParameterReportURI((String) value);
                    }
                    // Names and values are form-encoded as UTF-8, so a space becomes "+" and "/"
                    // becomes "%2F"; a parameter p with value "a b" is appended as "&p=a+b".
                    link.append('&').append(encode(parameter.getName())).append('=').append(encode(String.valueOf(value)));
                }
            }
            return link.toString();
        }

        protected String getParameterReportURI(String reportURI) {
            return reportURI;
        }

        private String encode(String text) {
            try {
                return URLEncoder.encode(text, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this wrap only satisfies
                // the checked exception.
                throw new JSExceptionWrapper(e);
            }
        }
    }
}
