/*
 * Stand-in for the report library's report expression (the library is not fetched).
 * Only the members the project calls.
 */
package net.sf.jasperreports.engine;

public interface JRExpression {

    String getText();
}
