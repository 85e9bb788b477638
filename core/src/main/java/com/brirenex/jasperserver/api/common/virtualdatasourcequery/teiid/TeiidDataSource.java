package com.brirenex.jasperserver.api.common.virtualdatasourcequery.teiid;

import java.util.List;
import java.util.Map;

import org.teiid.adminapi.impl.ModelMetaData;
import org.teiid.dqp.internal.datamgr.ConnectorManager;
import org.teiid.translator.ExecutionFactory;
import org.teiid.translator.TranslatorException;

/**
 * A data source that the virtual data source service publishes in the query engine: its
 * translator, its connection factory and the models to deploy.
 */
public interface TeiidDataSource {

    /**
     * This is the only setter; the other values come from the implementation.
     */
    void setDataSourceName(String dataSourceName);

    String getDataSourceName();

    String getConnectorName();

    ConnectorManager getConnectorManager() throws Exception;

    /**
     * These are the models deployed together with this source.
     */
    List<ModelMetaData> getModelMetaDataList();

    Object getConnectionFactory() throws Exception;

    Object getConnectionFactory(Map map) throws Exception;

    String getTranslatorName();

    ExecutionFactory getTranslatorFactory() throws TranslatorException;

    /**
     * TranslatorConfiguration declares no methods, so callers cast to an implementation such as
     * TranslatorConfig.
     */
    TranslatorConfiguration getTranslator() throws Exception;

    String getSchemaText(Map map) throws Exception;

    /**
     * Goes with getSchemaText, naming what kind of text it returns.
     */
    String getSchemaSourceType() throws Exception;
}
