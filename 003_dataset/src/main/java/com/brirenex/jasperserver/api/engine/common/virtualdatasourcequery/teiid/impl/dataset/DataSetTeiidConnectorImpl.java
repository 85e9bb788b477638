/*
 * Describes to Teiid a physical model backed by a data set, using the dataset translator. Callers
 * set the data source name, the metadata service and optionally the table name. The map overload
 * of getConnectionFactory then builds a DataSetConnectionFactory from the resource found in the
 * map. The translator is set up lazily by getTranslator, getTranslatorFactory and the model
 * metadata path. Schema text, schema source type and the no-argument connection factory are not
 * supported.
 */
package com.brirenex.jasperserver.api.engine.common.virtualdatasourcequery.teiid.impl.dataset;

import com.brirenex.commons.semantic.LegacyMetadataService;
import com.brirenex.jasperserver.api.common.virtualdatasourcequery.teiid.TeiidDataSource;
import com.brirenex.jasperserver.api.common.virtualdatasourcequery.teiid.TranslatorConfiguration;
import com.brirenex.jasperserver.api.engine.common.virtualdatasourcequery.teiid.TranslatorConfig;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.teiid.adminapi.Model;
import org.teiid.adminapi.impl.ModelMetaData;
import org.teiid.dqp.internal.datamgr.ConnectorManager;
import org.teiid.translator.ExecutionFactory;
import org.teiid.translator.TranslatorException;

public class DataSetTeiidConnectorImpl implements TeiidDataSource {

    private String dataSourceName;
    private final TranslatorConfig translatorConfig;
    private LegacyMetadataService adhocEngineService;
    /**
     * Used until setTableName is called. It is the name of the one table the translator reports
     * for the data set.
     */
    private String tableName = "MyTable";

    /**
     * Points the translator configuration at DataSetTranslator by name and class. Nothing is
     * loaded until setupTranslator runs.
     */
    public DataSetTeiidConnectorImpl() {
        translatorConfig = new TranslatorConfig();
        translatorConfig.setProductName(DataSetTranslator.NAME);
        translatorConfig.setTranslatorName(DataSetTranslator.NAME);
        translatorConfig.setTranslatorFactoryClass(DataSetTranslator.class.getName());
    }

    /**
     * Any checked setup failure becomes a RuntimeException whose message names the translator and
     * factory class.
     */
    private void setupTranslator() {
        try {
            translatorConfig.setupTranslator();
        } catch (Exception e) {
            throw new RuntimeException("Cannot set up translator; name=" + translatorConfig.getTranslatorName() + ", factoryClass=" + translatorConfig.getTranslatorFactoryClass() + "; Caused by: " + e.getMessage(), e);
        }
    }

    @Override
    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    @Override
    public String getDataSourceName() {
        return this.dataSourceName;
    }

    /**
     * Derived from this instance, so each connector has a name of its own. getModelMetaData
     * uses it as both the source name and the connection name.
     */
    @Override
    public String getConnectorName() {
        return String.valueOf(hashCode());
    }

    @Override
    public ConnectorManager getConnectorManager() throws Exception {
        // No connector manager is provided; callers get null.
        return null;
    }

    @Override
    public List<ModelMetaData> getModelMetaDataList() {
        ArrayList<ModelMetaData> modelMetaDataList = new ArrayList<ModelMetaData>();
        modelMetaDataList.add(getModelMetaData());
        return modelMetaDataList;
    }

    @Override
    public Object getConnectionFactory() throws Exception {
        throw new Exception("Not Supported");
    }

    @Override
    public String getTranslatorName() {
        return translatorConfig.getTranslatorName();
    }

    @Override
    public ExecutionFactory getTranslatorFactory() throws TranslatorException {
        setupTranslator();
        return translatorConfig.getTranslatorFactory();
    }

    @Override
    public Object getConnectionFactory(Map map) throws Exception {
        // A missing "_cds_resource" key gives a null resource, which is passed on as it is.
        Resource resource = ((Resource) map.get("_cds_resource"));
        // The factory captures the service and table name as they are now, so later setter calls
        // do not change factories already handed out. adhocEngineService must be set before this
        // call.
        return new DataSetConnectionFactory(resource, adhocEngineService, tableName);
    }

    @Override
    public TranslatorConfiguration getTranslator() throws Exception {
        setupTranslator();
        return translatorConfig;
    }

    @Override
    public String getSchemaText(Map map) throws Exception {
        throw new Exception("Not Supported");
    }

    @Override
    public String getSchemaSourceType() throws Exception {
        throw new Exception("Not Supported");
    }

    private ModelMetaData getModelMetaData() {
        ModelMetaData metaDataModel = new ModelMetaData();
        metaDataModel.setModelType(Model.Type.PHYSICAL);
        // A model built before setDataSourceName is called gets a null name.
        metaDataModel.setName(dataSourceName);
        metaDataModel.addSourceMapping(getConnectorName(), translatorConfig.getTranslatorName(), getConnectorName());
        // Setting up the translator here makes a bad factory class fail while the model metadata
        // is built.
        setupTranslator();
        return metaDataModel;
    }

    public void setAdhocEngineService(LegacyMetadataService adhocEngineService) {
        this.adhocEngineService = adhocEngineService;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
