/*
 * Reuses the generic resource transformation for every property except the one named
 * inputControls, which this subclass leaves untransformed.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;

import java.beans.PropertyDescriptor;

public class InputControlResourceTransformer extends GenericResourceTransformer {
   protected void handleProperty(Resource resource, PropertyDescriptor propertyDescriptor, TransformationDirection direction, ObjectPathTransformer transformer) {
      if (!(propertyDescriptor.getName().equals("inputControls"))) {
         super.handleProperty(resource, propertyDescriptor, direction, transformer);
    }
  }
}
