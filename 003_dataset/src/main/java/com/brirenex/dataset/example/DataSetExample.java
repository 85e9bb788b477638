package com.brirenex.dataset.example;

import com.brirenex.commons.semantic.LegacyMetadataService;
import com.brirenex.jasperserver.api.engine.common.virtualdatasourcequery.teiid.impl.dataset.DataSetTeiidConnectorImpl;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.CustomReportDataSourceImpl;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.teiid.adminapi.impl.ModelMetaData;
import org.teiid.runtime.EmbeddedConfiguration;
import org.teiid.runtime.EmbeddedServer;

/**
 * Does the host's part for the data set connector: starts the embedded Teiid engine, hands each
 * CSV data set to a DataSetTeiidConnectorImpl, registers the connector's translator and connection
 * factory, deploys its models in one VDB and runs SQL against it. Each data set is the table
 * NAME.MyTable.
 *
 * <pre>DataSetExample NAME=FILE.csv [NAME=FILE.csv ...] "SQL"</pre>
 */
public class DataSetExample {

    public static final String VDB = "example";
    /**
     * Key under which each resource carries its CSV path; the metadata service reads it back.
     */
    static final String FILE_PROPERTY = "fileName";

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: DataSetExample NAME=FILE.csv [NAME=FILE.csv ...] \"SQL\"");
            // At least one data set and the SQL are needed.
            System.exit(2);
        }
        Map<String, File> dataSets = new LinkedHashMap<String, File>();
        // All arguments but the last are NAME=FILE, split at the first '='; the map keeps argument
        // order and a repeated NAME keeps its last file.
        for (int i = 0; i < args.length - 1; i++) {
            String[] nameAndFile = args[i].split("=", 2);
            dataSets.put(nameAndFile[0], new File(nameAndFile[1]));
        }
        EmbeddedServer server = deploy(dataSets);
        try {
            for (List<Object> row : query(server, args[args.length - 1])) {
                StringBuilder line = new StringBuilder();
                for (Object value : row) {
                    // Values are tab-separated; a null value prints as "null".
                    line.append(line.length() > 0 ? "\t" : "").append(value);
                }
                System.out.println(line);
            }
        } finally {
            // Stopped even when the query fails.
            server.stop();
        }
    }

    /** Starts the engine and deploys one model per data set, named after it. */
    public static EmbeddedServer deploy(Map<String, File> dataSets) throws Exception {
        // The server's metadata service: builds the data set named by the resource's property map.
        LegacyMetadataService metadataService = resource -> {
            try {
                // The file is read again on every call of the service.
                return new CsvDataSet(new File((String) ((CustomReportDataSourceImpl) resource).getPropertyMap().get(FILE_PROPERTY)));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read data set: " + e.getMessage(), e);
            }
        };
        EmbeddedServer server = new EmbeddedServer();
        server.start(new EmbeddedConfiguration());
        List<ModelMetaData> models = new ArrayList<ModelMetaData>();
        for (Map.Entry<String, File> dataSet : dataSets.entrySet()) {
            DataSetTeiidConnectorImpl connector = new DataSetTeiidConnectorImpl();
            connector.setAdhocEngineService(metadataService);
            // The data source name is set before the connector's names, factories and models are
            // taken from it.
            connector.setDataSourceName(dataSet.getKey());
            server.addTranslator(connector.getTranslatorName(), connector.getTranslatorFactory());

            CustomReportDataSourceImpl resource = new CustomReportDataSourceImpl();
            resource.getPropertyMap().put(FILE_PROPERTY, dataSet.getValue().getPath());
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("_cds_resource", resource);
            server.addConnectionFactory(connector.getConnectorName(), connector.getConnectionFactory(properties));
            models.addAll(connector.getModelMetaDataList());
        }
        // All models go into one VDB, so one connection can query every data set.
        server.deployVDB(VDB, models.toArray(new ModelMetaData[0]));
        return server;
    }

    /** Runs one SQL statement on the deployed VDB; the first row holds the column labels. */
    public static List<List<Object>> query(EmbeddedServer server, String sql) throws Exception {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        try (Connection connection = server.getDriver().connect("jdbc:teiid:" + VDB, null);
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            List<Object> labels = new ArrayList<Object>();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                labels.add(metaData.getColumnLabel(i));
            }
            // Labels come first, so callers skip row 0 for data.
            rows.add(labels);
            while (resultSet.next()) {
                List<Object> row = new ArrayList<Object>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    row.add(resultSet.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
