/*
 * Stand-in for the report library's data source contract (the library is not fetched).
 * Only the members the project calls.
 */
package net.sf.jasperreports.engine;

public interface JRDataSource {

    boolean next() throws JRException;

    Object getFieldValue(JRField field) throws JRException;
}
