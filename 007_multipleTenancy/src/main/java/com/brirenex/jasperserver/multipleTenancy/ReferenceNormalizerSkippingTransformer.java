/*
 * Applies the parent transformer's per-property path handling to every resource property except
 * "dependentReferences", which is left untouched in both directions.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;

import java.beans.PropertyDescriptor;

public class ReferenceNormalizerSkippingTransformer extends GenericResourceTransformer{

    protected void handleProperty(Resource resource, PropertyDescriptor propertyDescriptor,
                                                    TransformationDirection direction, ObjectPathTransformer transformer) {
        if (!propertyDescriptor.getName().equals("dependentReferences")) {
            super.handleProperty(resource, propertyDescriptor, direction, transformer);
        }
    }
}
