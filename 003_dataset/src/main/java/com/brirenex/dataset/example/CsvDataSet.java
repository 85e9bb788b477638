/*
 * Reads the whole CSV file in the constructor into column descriptions and rows of typed values
 * kept in memory. Each iterator from getIterator walks those rows by index and finds a value by a
 * linear search over the column names. All iterators share the same two lists, and close and
 * cancel do nothing.
 */
package com.brirenex.dataset.example;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A data set read from a small CSV file: the first line names the columns as name:JavaClass
 * (java.lang.String when no class is given), the other lines hold comma separated values; an
 * empty value is null. java.util.Date values are written yyyy-MM-dd HH:mm:ss, the other classes
 * are built from their String constructor.
 */
public class CsvDataSet implements DataSet {

    private final String id;
    private final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
    private final List<Object[]> rows = new ArrayList<Object[]>();

    public CsvDataSet(File file) throws Exception {
        this.id = file.getName();
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // The first line must exist; an empty file makes lines.get(0) throw
        // IndexOutOfBoundsException.
        for (String header : lines.get(0).split(",")) {
            String[] nameAndType = header.trim().split(":");
            // split(":") has no limit, so a header like a:b:c keeps only b as the class.
            columns.add(new ColumnInfo(nameAndType[0], nameAndType.length > 1 ? nameAndType[1] : String.class.getName()));
        }
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // Limit -1 keeps trailing empty cells, so "Dan," gives two cells, the second empty and
            // so null. A short line leaves its missing columns null, and extra cells are ignored.
            String[] cells = line.split(",", -1);
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length && i < cells.length; i++) {
                row[i] = parse(cells[i].trim(), columns.get(i).getType());
            }
            rows.add(row);
        }
    }

    private static Object parse(String text, String type) throws Exception {
        if (text.isEmpty()) {
            return null;
        }
        if (type.equals(java.util.Date.class.getName())) {
            // Parsed in the JVM's default time zone, and the time of day is kept, e.g. 2024-05-06
            // 13:45:10.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
        }
        // Any class with a public String constructor works, e.g. java.lang.Integer for "36". An
        // unknown class name throws ClassNotFoundException out of the constructor.
        return Class.forName(type).getConstructor(String.class).newInstance(text);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public List<ColumnInfo> getColumnInfoList() {
        return columns;
    }

    @Override
    public DataSetIterator getIterator() {
        return new DataSetIterator() {
            private int index = -1;

            @Override
            public List<ColumnInfo> getColumnInfoList() {
                return columns;
            }

            @Override
            public boolean next() {
                // index starts at -1, so the first next moves to row 0. Calling getObject before
                // next, or after next returned false, indexes outside the rows.
                return ++index < rows.size();
            }

            @Override
            public Object getObject(String columnName) throws DataSetException {
                for (int i = 0; i < columns.size(); i++) {
                    if (columns.get(i).getName().equals(columnName)) {
                        return rows.get(index)[i];
                    }
                }
                throw new DataSetException("No column " + columnName + " in data set " + id);
            }

            @Override
            public void close() {
            }

            @Override
            public void cancel() {
            }
        };
    }
}
