/*
 * Stand-in for the report library's report parameter (the library is not fetched).
 * Only the members the project calls.
 */
package net.sf.jasperreports.engine;

public interface JRParameter {

    String getName();

    String getValueClassName();

    Class<?> getValueClass();

    JRExpression getDefaultValueExpression();
}
