/*
 * Creates JasperReports XLSX data sources backed by FastExcelDataSource, handing over the caller's
 * stream and close flag.
 */
package net.sf.jasperreports.fastexcel;

import java.io.IOException;
import java.io.InputStream;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.AbstractXlsDataSource;
import net.sf.jasperreports.engine.data.XlsxDataSourceFactory;

public class FastExcelDataSourceFactory implements XlsxDataSourceFactory {

    public AbstractXlsDataSource getDataSource(InputStream is,
            boolean closeInputStreamOnClose) throws JRException, IOException {
        // Each call builds a new data source, and the close flag passes on unchanged.
        return new FastExcelDataSource(is, closeInputStreamOnClose);
    }

}
