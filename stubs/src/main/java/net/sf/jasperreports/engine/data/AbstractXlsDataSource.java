/*
 * Stand-in for the report library's base of spreadsheet data sources (the library is not fetched):
 * the column settings a spreadsheet data source honours. A field is found by its name among the
 * column names, which come from setColumnNames or from the first row when setUseFirstRowAsHeader is on.
 */
package net.sf.jasperreports.engine.data;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;

public abstract class AbstractXlsDataSource implements JRDataSource {

    protected boolean useFirstRowAsHeader;

    protected Map<String, Integer> columnNames = new HashMap<String, Integer>();

    public void setUseFirstRowAsHeader(boolean useFirstRowAsHeader) {
        this.useFirstRowAsHeader = useFirstRowAsHeader;
    }

    public void setColumnNames(String[] names) {
        columnNames.clear();
        for (int i = 0; i < names.length; i++) {
            columnNames.put(names[i], i);
        }
    }

    public abstract void moveFirst() throws JRException;

    public abstract void close();
}
