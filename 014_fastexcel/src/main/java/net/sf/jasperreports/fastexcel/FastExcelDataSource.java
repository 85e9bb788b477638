/*
 * Reads the whole first sheet of an xlsx stream into memory when constructed and closes the
 * workbook at once, so records are then served from the row list by an index. When the header flag
 * is set, the first next() call takes row 0 as column names and skips it. moveFirst resets the
 * index, and close closes the stream only if the constructor was told to.
 */
package net.sf.jasperreports.fastexcel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.data.AbstractXlsDataSource;

import org.dhatim.fastexcel.reader.Cell;
import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;

/**
 * Reads the first sheet of an xlsx stream with FastExcel; each row is a record and fields are
 * looked up by column name.
 */
public class FastExcelDataSource extends AbstractXlsDataSource {

    private final InputStream inputStream;
    private final boolean closeInputStreamOnClose;
    private final List<Row> rows;
    /**
     * -1 means before the first record; next() moves it before any field is read.
     */
    private int rowIndex = -1;

    public FastExcelDataSource(InputStream is, boolean closeInputStreamOnClose) throws JRException, IOException {
        this.inputStream = is;
        this.closeInputStreamOnClose = closeInputStreamOnClose;
        ReadableWorkbook workbook = new ReadableWorkbook(is);
        try {
            rows = workbook.getFirstSheet().read();
        } finally {
            workbook.close();
        }
    }

    public boolean next() throws JRException {
        // Runs again after moveFirst, because the index is back at -1; the same names are then put
        // again. With a header and 3 rows, next() moves the index to 1 and 2 (both true) and then
        // to 3 (false).
        if (rowIndex < 0 && useFirstRowAsHeader && !rows.isEmpty()) {
            rowIndex++;
            Row header = rows.get(0);
            for (int i = 0; i < header.getCellCount(); i++) {
                // When two header cells share a text, the later column wins.
                columnNames.put(header.getCellText(i), i);
            }
        }
        // Without a header, the first call moves the index from -1 to 0, so row 0 is the first
        // record.
        return ++rowIndex < rows.size();
    }

    public Object getFieldValue(JRField jrField) throws JRException {
        Integer columnIndex = columnNames.get(jrField.getName());
        if (columnIndex == null) {
            throw new JRException("Unknown column name: " + jrField.getName());
        }
        Row row = rows.get(rowIndex);
        // A row can have fewer cells than the header; a missing trailing cell reads as null.
        Cell cell = columnIndex < row.getCellCount() ? row.getCell(columnIndex) : null;
        return cell == null ? null : cell.getValue();
    }

    public void moveFirst() throws JRException {
        rowIndex = -1;
    }

    public void close() {
        if (closeInputStreamOnClose) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // nothing left to read
            }
        }
    }
}
