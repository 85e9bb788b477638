package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.JasperServerAPI;

/**
 * An interface for transformation of objects in context of path strings.
 */
@JasperServerAPI
public interface ObjectTransformer {

	/**
     * Transforms an object.
     * 
     * @param object the object to transform
     * @param direction the direction to apply during transformation
	 * @param transformer the path transformer to use
     * @return the transformed object
     */
    public abstract Object transform(Object object, TransformationDirection direction, ObjectPathTransformer transformer);

    /**
     * @return a boolean flag, if true the transformation should be reverted for the object before write.
     */
    public abstract boolean isRevertTransformationRequired();
}
