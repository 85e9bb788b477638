/*
 * Applies the inherited per-property transformation to a resource, then walks each element of
 * every collection-valued property by reflection through commons-beanutils. Each readable element
 * property typed as Resource or ResourceReference goes to transformSubResource or
 * transformReference with the same direction and path transformer, so resources nested in
 * collections are transformed too. Reflection failures are rethrown wrapped in JSExceptionWrapper.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

import java.beans.PropertyDescriptor;
import java.util.Collection;

import org.apache.commons.beanutils.PropertyUtils;

public class DashboardResourceTransformer extends GenericResourceTransformer {
    protected void handleProperty(Resource resource, PropertyDescriptor propertyDescriptor,
                                  TransformationDirection direction, ObjectPathTransformer transformer) {
        // The inherited handling runs first for every property, collections included, and the
        // element walk below only adds to it.
        super.handleProperty(resource, propertyDescriptor, direction, transformer);
        try {
            // The match is on the declared property type, so List and Set properties qualify,
            // while element types are not checked here.
            if (Collection.class.isAssignableFrom(propertyDescriptor.getPropertyType())) {
                Collection values = (Collection) PropertyUtils.getProperty(resource, propertyDescriptor.getName());
                // A null collection is skipped, and an empty one produces no calls.
                if (values != null) {
                    for (Object value : values) {
                        handlePropertyValue(direction, transformer, value);
                    }
                }
            }
        } catch (Exception e){
            throw new JSExceptionWrapper(e);
        }
    }

    private void handlePropertyValue(TransformationDirection direction, ObjectPathTransformer transformer, Object value) {

        PropertyDescriptor[] propertyDescriptors =
                PropertyUtils.getPropertyDescriptors(value.getClass());

        for (int i = 0; i < propertyDescriptors.length; i++) {
            try {
                if (propertyDescriptors[i].getReadMethod() != null){
                    // Only direct properties of the element are examined, so a Resource held
                    // inside a further collection is not reached.
                    if (Resource.class.isAssignableFrom(propertyDescriptors[i].getPropertyType())){
                        Resource subresource = (Resource) PropertyUtils.getProperty(value, propertyDescriptors[i].getName());
                        if (subresource != null) {
                            transformSubResource(subresource, direction, transformer);
                        }
                    } else if (ResourceReference.class.isAssignableFrom(propertyDescriptors[i].getPropertyType())) {
                        ResourceReference reference = (ResourceReference) PropertyUtils.getProperty(value, propertyDescriptors[i].getName());
                        if (reference != null) {
                            transformReference(reference, direction, transformer);
                        }
                    }
                }
            } catch (Exception e){
                // The first failure stops the loop, so later properties and later elements are
                // left unhandled.
                throw new JSExceptionWrapper(e);
            }

        }
    }
}
