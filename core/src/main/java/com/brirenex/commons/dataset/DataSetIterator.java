package com.brirenex.commons.dataset;

import com.brirenex.commons.datarator.ColumnInfo;

import java.util.List;

/**
 * Walks the rows of a data set; column values of the current row are read by column name.
 */
public interface DataSetIterator {

    List<ColumnInfo> getColumnInfoList();

    /**
     * Returns true while there is a current row for getObject to read.
     */
    boolean next() throws DataSetException;

    Object getObject(String columnName) throws DataSetException;

    void close();

    void cancel();
}
