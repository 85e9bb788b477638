package net.sf.jasperreports.engine;

/**
 * Stand-in for the report library's report context (net.sf.jasperreports, not fetched):
 * the parameter values kept for one report run.
 */
public interface ReportContext {

    String getId();

    Object getParameterValue(String parameterName);

    boolean containsParameter(String parameterName);

    void setParameterValue(String parameterName, Object value);
}
