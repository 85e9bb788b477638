/*
 * Carries a data set and the table name the translator exposes it under, as a Teiid connection
 * with nothing of its own to release.
 */
package com.brirenex.jasperserver.api.engine.common.virtualdatasourcequery.teiid.impl.dataset;

import com.brirenex.commons.dataset.DataSet;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;

import org.teiid.resource.spi.BasicConnection;

public class DataSetConnectionImpl extends BasicConnection implements Connection {

    private final DataSet dataSet;
    private final String tableName;

    public DataSetConnectionImpl(DataSet dataSet, String tableName) {
        this.dataSet = dataSet;
        this.tableName = tableName;
    }

    /**
     * Left empty because the connection opens nothing. The data set iterator is closed by the
     * execution that opened it.
     */
    @Override
    public void close() throws ResourceException {

    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public String getTableName() {
        return tableName;
    }
}
