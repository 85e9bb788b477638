package com.brirenex.jasperserver.api.engine.jasperreports.util;

/**
 * Services for custom data sources that wrap a JDBC data source.
 */
public class CustomJDBCReportDataSourceServiceFactory {

    /** Property of a custom data source telling that it is used wrapped by another source. */
    public static final String IS_WRAPPED_DATASOURCE = "isWrappedDataSource";
}
