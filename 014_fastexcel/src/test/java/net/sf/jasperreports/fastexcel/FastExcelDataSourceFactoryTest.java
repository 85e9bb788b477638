/*
 * Writes a small two-column xlsx in memory with FastExcel, reads it back through the factory's
 * data source using the header row for column names, and checks the values, the rewind and that
 * closing the source closes the stream.
 */
package net.sf.jasperreports.fastexcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.data.AbstractXlsDataSource;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;
import org.junit.Test;

public class FastExcelDataSourceFactoryTest {

    private static JRField field(final String name) {
        return new JRField() {
            public String getName() {
                return name;
            }

            public Class<?> getValueClass() {
                return Object.class;
            }
        };
    }

    @Test
    public void readsRowsByHeaderNameRewindsAndClosesTheStream() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Row 0 holds the headers "name" and "amount", and rows 1 and 2 are the two records.
        Workbook wb = new Workbook(out, "test", "1.0");
        Worksheet ws = wb.newWorksheet("data");
        ws.value(0, 0, "name");
        ws.value(0, 1, "amount");
        // Non-ASCII text checks that characters survive writing and reading.
        ws.value(1, 0, "Zoë Łukasz");
        ws.value(1, 1, 12.5);
        ws.value(2, 0, "Bob");
        ws.value(2, 1, 3);
        wb.finish();

        final boolean[] closed = {false};
        // close() is overridden only to record the call, which shows whether the data source
        // closed the stream.
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray()) {
            @Override
            public void close() throws IOException {
                closed[0] = true;
            }
        };
        // Passing true asks the source to close the stream when the source itself is closed.
        AbstractXlsDataSource ds = new FastExcelDataSourceFactory().getDataSource(in, true);
        ds.setUseFirstRowAsHeader(true);

        assertTrue(ds.next());
        assertEquals("Zoë Łukasz", ds.getFieldValue(field("name")));
        // compareTo is used because BigDecimal.equals also compares scale, while the check only
        // needs the numeric value 12.5.
        assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) ds.getFieldValue(field("amount"))));
        assertTrue(ds.next());
        assertEquals("Bob", ds.getFieldValue(field("name")));
        assertFalse(ds.next());

        // After the rewind the header row is skipped again, so the first record is once more the
        // first data row.
        ds.moveFirst();
        assertTrue(ds.next());
        assertEquals("Zoë Łukasz", ds.getFieldValue(field("name")));

        ds.close();
        assertTrue(closed[0]);
    }
}
