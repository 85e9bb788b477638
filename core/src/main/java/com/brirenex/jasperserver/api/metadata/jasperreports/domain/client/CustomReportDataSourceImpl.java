package com.brirenex.jasperserver.api.metadata.jasperreports.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * A data source resource served by a custom data source service, configured by its property map.
 */
public class CustomReportDataSourceImpl extends ResourceImpl implements Resource {

    /**
     * The getter returns this map itself, so editing the returned map changes this resource's
     * properties.
     */
    private Map propertyMap = new HashMap();

    public Map getPropertyMap() {
        return propertyMap;
    }
}
