/*
 * Transforms a Resource in place. Its own path is mapped first, then every readable bean property
 * is inspected by reflection. Properties typed as Resource or ResourceReference, and Resource or
 * ResourceReference elements of Collection properties, are handed back to the
 * ObjectPathTransformer, so each nested object gets whatever transformation that transformer
 * applies to it. The same Resource instance is returned, so callers see the changes on the object
 * they passed in.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Generic implementation of transformer. This transformer checks each Resource property for:
 * 1) If this is a Resource or ResourceReference. 2) If this is a collection.
 *
 * If any of these conditions are met, transformer transforms those properties.
 */
public class GenericResourceTransformer extends BaseResourceTransformer implements ObjectTransformer {

    @Override
    public Object transform(Object object, TransformationDirection direction, ObjectPathTransformer transformer) {
        Resource resource = (Resource) object;
        doTransformResource(resource, direction, transformer);
        return resource;
    }

    protected void doTransformResource(Resource resource, TransformationDirection direction, ObjectPathTransformer transformer) {

        // Transform resource path.
        transformResourcePath(resource, direction, transformer);

        // Processing of subresources and references
        PropertyDescriptor[] propertyDescriptors = PropertyUtils.getPropertyDescriptors(resource.getClass());
        for (int i = 0; i < propertyDescriptors.length; i++) {
            PropertyDescriptor propertyDescriptor =  propertyDescriptors[i];
            if (propertyDescriptor.getReadMethod() != null) {
                handleProperty(resource, propertyDescriptor, direction, transformer);
            }
        }
    }

    protected void handleProperty(Resource resource, PropertyDescriptor propertyDescriptor,
                                  TransformationDirection direction, ObjectPathTransformer transformer) {
        // Processing of Resource subresources, ResourceReferences and collections
        Class propertyType = propertyDescriptor.getPropertyType();
        try {
            if (Resource.class.isAssignableFrom(propertyType)) {
                Resource subresource = (Resource) PropertyUtils.getProperty(resource, propertyDescriptor.getName());
                if (subresource != null)
                    transformSubResource(subresource, direction, transformer);

            } else if (ResourceReference.class.isAssignableFrom(propertyType)) {
                ResourceReference reference = (ResourceReference) PropertyUtils.getProperty(resource, propertyDescriptor.getName());
                if (reference != null)
                    transformReference(reference, direction, transformer);
            } else if (Collection.class.isAssignableFrom(propertyType)) {
                Collection values = (Collection) PropertyUtils.getProperty(resource, propertyDescriptor.getName());
                if (values != null) {
                    for (Iterator it = values.iterator(); it.hasNext();) {
                        Object value = it.next();
                        if (value instanceof Resource) {
                            transformSubResource((Resource) value, direction, transformer);
                        } else if (value instanceof ResourceReference)
                            transformReference((ResourceReference) value, direction, transformer);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new JSExceptionWrapper(e);
        } catch (InvocationTargetException e) {
            throw new JSExceptionWrapper(e);
        } catch (NoSuchMethodException e) {
            throw new JSExceptionWrapper(e);
        }
    }

    /**
     * Subresources are passed back through the ObjectPathTransformer rather than recursing into
     * doTransformResource here; overriding this method or transformReference changes how nested
     * objects are handled.
     */
    protected void transformSubResource(Resource resource, TransformationDirection direction, ObjectPathTransformer transformer) {
        transformer.transform(resource, direction);
    }

    protected void transformReference(ResourceReference reference, TransformationDirection direction, ObjectPathTransformer transformer) {
        transformer.transform(reference, direction);     
    }
}
