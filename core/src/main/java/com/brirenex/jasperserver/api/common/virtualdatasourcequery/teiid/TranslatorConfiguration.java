package com.brirenex.jasperserver.api.common.virtualdatasourcequery.teiid;

/**
 * The set-up of a translator that a virtual data source registers with the query engine.
 */
public interface TranslatorConfiguration {
}
