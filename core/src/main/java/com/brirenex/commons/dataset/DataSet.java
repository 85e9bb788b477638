package com.brirenex.commons.dataset;

import com.brirenex.commons.datarator.ColumnInfo;

import java.util.List;

/**
 * A named set of rows with typed columns, read through an iterator.
 */
public interface DataSet {

    String getId();

    /**
     * These names are the ones DataSetIterator.getObject accepts.
     */
    List<ColumnInfo> getColumnInfoList();

    DataSetIterator getIterator();
}
