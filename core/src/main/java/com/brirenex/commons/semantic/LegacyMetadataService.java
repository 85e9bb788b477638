package com.brirenex.commons.semantic;

import com.brirenex.commons.dataset.DataSet;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;

/**
 * Builds the data set that a data source resource delivers.
 */
public interface LegacyMetadataService {

    /**
     * The resource is the data source whose rows the returned set delivers.
     */
    DataSet getDataSet(Resource resource);
}
