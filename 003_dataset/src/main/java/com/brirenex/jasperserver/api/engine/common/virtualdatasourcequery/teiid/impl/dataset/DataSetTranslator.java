/*
 * Teiid translator named "dataset" that exposes a data set as a single table. getMetadata adds the
 * connection's table with one column per column info, typing each column from the Java class named
 * in its type. createResultSetExecution hands each query to a DataSetExecution over the same
 * connection.
 */
package com.brirenex.jasperserver.api.engine.common.virtualdatasourcequery.teiid.impl.dataset;

import com.brirenex.commons.datarator.ColumnInfo;

import javax.resource.cci.ConnectionFactory;

import org.springframework.util.ClassUtils;
import org.teiid.language.QueryExpression;
import org.teiid.metadata.MetadataFactory;
import org.teiid.metadata.RuntimeMetadata;
import org.teiid.metadata.Table;
import org.teiid.translator.ExecutionContext;
import org.teiid.translator.ExecutionFactory;
import org.teiid.translator.ResultSetExecution;
import org.teiid.translator.Translator;
import org.teiid.translator.TranslatorException;
import org.teiid.translator.TypeFacility;

@Translator(name = DataSetTranslator.NAME, description = "DataSet translator")
public class DataSetTranslator extends ExecutionFactory<ConnectionFactory, DataSetConnectionImpl> {

    /**
     * DataSetTeiidConnectorImpl uses this value as both the product name and the translator name.
     */
    public static final String NAME = "dataset";

    @Override
    public ResultSetExecution createResultSetExecution(QueryExpression command, ExecutionContext executionContext,
                                                       RuntimeMetadata metadata, DataSetConnectionImpl dataSetConnection) throws TranslatorException {
        return new DataSetExecution(command, executionContext, dataSetConnection);
    }

    @Override
    public void getMetadata(MetadataFactory metadataFactory, DataSetConnectionImpl conn) throws TranslatorException {
        Table table = metadataFactory.addTable(conn.getTableName());

        // Columns are added in the data set's column order. The first invalid type stops the loop,
        // which leaves the table only partly filled.
        for (ColumnInfo columnInfo : conn.getDataSet().getColumnInfoList()) {
            if (columnInfo.getType() == null) {
                throw new TranslatorException("Invalid column type name <null>");
            }
            Class<?> columnClass;
            try {
                // The type must be a fully qualified class name, such as "java.lang.Integer". It
                // is loaded through the default class loader, so the class must be visible to it.
                columnClass = ClassUtils.forName(columnInfo.getType(), ClassUtils.getDefaultClassLoader());
            } catch (ClassNotFoundException e) {
                throw new TranslatorException(e, "Cannot load class " + columnInfo.getType());
            }
            // Maps the Java class to Teiid's runtime type and then to its type name, so the class
            // must be one TypeFacility can map; java.util.Date keeps its time of day as a timestamp.
            String type = columnClass == java.util.Date.class ? TypeFacility.RUNTIME_NAMES.TIMESTAMP : TypeFacility.getDataTypeName(TypeFacility.getRuntimeType(columnClass));
            metadataFactory.addColumn(columnInfo.getName(), type, table);
        }
    }

}
