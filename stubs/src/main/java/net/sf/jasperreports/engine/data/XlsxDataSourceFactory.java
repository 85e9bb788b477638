/*
 * Stand-in for the report library's xlsx data source factory contract (the library is not fetched).
 */
package net.sf.jasperreports.engine.data;

import java.io.IOException;
import java.io.InputStream;

import net.sf.jasperreports.engine.JRException;

public interface XlsxDataSourceFactory {

    AbstractXlsDataSource getDataSource(InputStream is, boolean closeInputStreamOnClose)
            throws JRException, IOException;
}
