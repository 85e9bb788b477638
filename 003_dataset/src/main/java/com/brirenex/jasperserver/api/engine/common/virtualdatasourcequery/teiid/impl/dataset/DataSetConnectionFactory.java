/*
 * Creates Teiid connections backed by a data set. Each getConnection call asks the metadata
 * service for the data set of the held resource and wraps it with the configured table name. For a
 * custom report data source, it first sets a wrapped flag in the resource's property map.
 */
package com.brirenex.jasperserver.api.engine.common.virtualdatasourcequery.teiid.impl.dataset;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.semantic.LegacyMetadataService;
import com.brirenex.jasperserver.api.engine.jasperreports.util.CustomJDBCReportDataSourceServiceFactory;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.CustomReportDataSourceImpl;

import javax.resource.ResourceException;

import org.teiid.resource.spi.BasicConnectionFactory;

public class DataSetConnectionFactory extends BasicConnectionFactory<DataSetConnectionImpl> {
    private static final long serialVersionUID = 1841790863827508308L;

    private final LegacyMetadataService adhocEngineService;
    private final Resource resource;
    private final String tableName;

    public DataSetConnectionFactory(Resource resource, LegacyMetadataService adhocEngineService, String tableName) {
        this.resource = resource;
        this.adhocEngineService = adhocEngineService;
        this.tableName = tableName;
    }

    @Override
    public DataSetConnectionImpl getConnection() throws ResourceException {
        if (resource instanceof CustomReportDataSourceImpl){
            ((CustomReportDataSourceImpl)resource).getPropertyMap().put(CustomJDBCReportDataSourceServiceFactory.IS_WRAPPED_DATASOURCE, "true");
        }
        // Each call asks the service again. The factory keeps no connection or data set of its own
        // between calls.
        DataSet dataSet = adhocEngineService.getDataSet(resource);
        return new DataSetConnectionImpl(dataSet, tableName);
    }
}
