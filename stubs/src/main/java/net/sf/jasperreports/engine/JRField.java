/*
 * Stand-in for the report library's report field (the library is not fetched).
 * Only the members the project calls.
 */
package net.sf.jasperreports.engine;

public interface JRField {

    String getName();

    Class<?> getValueClass();
}
