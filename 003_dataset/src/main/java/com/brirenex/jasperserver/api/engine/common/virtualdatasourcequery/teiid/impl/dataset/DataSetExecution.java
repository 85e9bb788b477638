/*
 * Runs one query against a data set and returns rows with values in the order the query projects
 * its columns. execute must come first: it opens the iterator and counts the data set's columns.
 * next then advances the iterator and builds one row per call, returning null at the end. close
 * and cancel forward to the iterator only if execute opened one.
 */
package com.brirenex.jasperserver.api.engine.common.virtualdatasourcequery.teiid.impl.dataset;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;

import java.util.ArrayList;
import java.util.List;

import org.teiid.language.ColumnReference;
import org.teiid.language.DerivedColumn;
import org.teiid.language.QueryExpression;
import org.teiid.translator.DataNotAvailableException;
import org.teiid.translator.ExecutionContext;
import org.teiid.translator.ResultSetExecution;
import org.teiid.translator.TranslatorException;

public class DataSetExecution implements ResultSetExecution {

    private final QueryExpression queryExpression;
    private final DataSet dataSet;
    private DataSetIterator dataSetIter;
    /**
     * Set by execute. When it is zero, next returns null on every call, so a data set without
     * columns yields no rows.
     */
    private int numberOfColumnsInDataSet;

    public DataSetExecution(QueryExpression queryExpression, ExecutionContext executionContext,
                            DataSetConnectionImpl dataSetConnection) {
        this.dataSet = dataSetConnection.getDataSet();
        this.queryExpression = queryExpression;
    }

    @Override
    public void close() {
        if (dataSetIter != null) {
            dataSetIter.close();
        }
    }

    @Override
    public void cancel() throws TranslatorException {
        if (dataSetIter != null) {
            dataSetIter.cancel();
        }
    }

    @Override
    public void execute() throws TranslatorException {
        // A null iterator is turned into an error here, so next never runs against a missing
        // iterator after a successful execute.
        dataSetIter = dataSet.getIterator();
        if (dataSetIter == null) {
            throw new TranslatorException("Cannot retrieve iterator from dataset: " + dataSet.getId());
        }
        numberOfColumnsInDataSet = dataSetIter.getColumnInfoList().size();
    }

    @Override
    public List<?> next() throws TranslatorException, DataNotAvailableException {
        if (dataSetIter == null) {
            throw new TranslatorException("No iterator for dataset: "+dataSet.getId());
        }
        try {
            if (!dataSetIter.next()) {
                return null;
            }
            // The iterator has already moved forward at this point. With no columns the row is
            // dropped and the result reads as end of data.
            if (numberOfColumnsInDataSet > 0) {
                // returning row
                // translating column names to column values
                List<Object> row = new ArrayList<Object>(queryExpression.getColumnNames().length);
                // Each projected expression is cast to ColumnReference and looked up by name. A
                // projected function call or literal therefore fails with a ClassCastException
                // instead of a TranslatorException.
                for (DerivedColumn requestedColumn : queryExpression.getProjectedQuery().getDerivedColumns()) {
                    row.add(dataSetIter.getObject(((ColumnReference) requestedColumn.getExpression()).getName()));
                }
                return row;
            } else {
                return null;
            }
        } catch (DataSetException e) {
            // The DataSetException stays attached as the cause, and its message is repeated in the
            // text.
            throw new TranslatorException(e, "Unable to retrieve next record; nested exception is: " + e.getMessage());
        }
    }
}
