package com.brirenex.commons.semantic.datasource;

import java.util.List;
import java.util.Map;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;

/**
 * A data source made of a schema over other data sources, with its message bundles.
 */
public interface SemanticLayerDataSource extends Resource {

    /**
     * These are raw types, so callers must cast the elements themselves.
     */
    List getBundles();

    Map getDataSources();
}
