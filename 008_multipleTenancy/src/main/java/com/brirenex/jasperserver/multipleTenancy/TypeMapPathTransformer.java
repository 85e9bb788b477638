/*
 * Converts objects and paths between internal and external forms. transform looks up an
 * ObjectTransformer for the object's class in transformerMappings through transformerFactory and
 * hands it a fresh InternalObjectPathTransformer, which the object transformer uses for nested
 * objects and paths. That helper remembers each nested object it has converted, so an object
 * reached twice during one top-level call is converted once and returns the same result both
 * times. Path strings go to the transformation that pathTransformer gives for the chosen
 * direction.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.common.service.BeanForInterfaceFactory;

import java.util.HashMap;
import java.util.Map;

public class TypeMapPathTransformer implements ObjectPathTransformer {

    private MultiTenancyPathTransformer pathTransformer;
    private BeanForInterfaceFactory transformerFactory;
    private Map transformerMappings;
    
    protected class InternalObjectPathTransformer implements ObjectPathTransformer {

        /**
         * Cache for a single top-level transform call, keyed by the object alone through equals
         * and hashCode; each new helper starts empty.
         */
        private Map transformedObjects = new HashMap();

        public Object transform(Object object, TransformationDirection direction) {
            if (object == null) {
                return null;
            }
            if (transformedObjects.containsKey(object)) {
                return transformedObjects.get(object);
            }
            // A result enters the cache only after its nested conversion has finished.
            Object transformed = TypeMapPathTransformer.this.transform(object, direction);
            transformedObjects.put(object, transformed);
            return transformed;
        }

        public boolean isTransformationRevertRequired(Object object) {
            return TypeMapPathTransformer.this.isTransformationRevertRequired(object);
        }
        
        public String transformPath(String path, TransformationDirection direction) {
            return TypeMapPathTransformer.this.transformPath(path, direction);
        }
        
        public boolean isTransforming() {
            return TypeMapPathTransformer.this.isTransforming();
        }

    }

    public String transformPath(String path, TransformationDirection direction) {
        return pathTransformer.getTransformation(direction).transformPath(path);
    }
    
    /**
     * Returns the object unchanged when it is null, when pathTransformer is not transforming, or
     * when no transformer is mapped for its class.
     */
    public Object transform(Object object, TransformationDirection direction) {
        if (object == null || !pathTransformer.isTransforming()) {
            return object;
        }
        
        ObjectTransformer transformer = getObjectTransformer(object);
        if (transformer == null) {
            return object;
        }
        
        return transformer.transform(object, direction, new InternalObjectPathTransformer());
    }

    /**
     * Returns null when the factory reports no mapping for the object's runtime class.
     */
    protected ObjectTransformer getObjectTransformer(Object object) {
        Class type = object.getClass();
        if (!transformerFactory.hasMapping(transformerMappings, type)) {
            return null;
        }
        return (ObjectTransformer) transformerFactory.getBean(transformerMappings, type);
    }

    /**
     * Without a mapped transformer, no revert is required.
     */
    public boolean isTransformationRevertRequired(Object object) {
        ObjectTransformer transformer = getObjectTransformer(object);
        if (transformer == null) {
            return false;
        }
        return transformer.isRevertTransformationRequired();
    }

    public boolean isTransforming() {
        return pathTransformer.isTransforming();
    }

    public BeanForInterfaceFactory getTransformerFactory() {
        return transformerFactory;
    }

    public void setTransformerFactory(BeanForInterfaceFactory transformerFactory) {
        this.transformerFactory = transformerFactory;
    }

    public Map getTransformerMappings() {
        return transformerMappings;
    }

    public void setTransformerMappings(Map transformerMappings) {
        this.transformerMappings = transformerMappings;
    }
    
    public MultiTenancyPathTransformer getPathTransformer() {
        return pathTransformer;
    }
    
    public void setPathTransformer(MultiTenancyPathTransformer pathTransformer) {
        this.pathTransformer = pathTransformer;
    }
    
}
