package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.JasperServerAPI;

/**
 * An interface for transformation of the path string.
 */
@JasperServerAPI
public interface ObjectPathTransformer {

	/**
	 * @return true if the path transformation is on.
	 * Could be used to quickly exclude non-transforming context.
	 */
	public abstract boolean isTransforming();

    /**
     * Transforms a path.
     * 
     * @param path the path to transform
     * @param direction the direction to apply during transformation
     * @return the transformed path
     */
    public abstract String transformPath(String path, TransformationDirection direction);

	/**
     * Transforms an object.
     * 
     * @param object the object token to transform
     * @param direction the direction to apply during transformation
     * @return the transformed object
     */
    public abstract Object transform(Object object, TransformationDirection direction);

    /**
     * Transformation may be different for different tokens during reading of the same token. If cached for this
     * combination object should be deleted and read from the internal repository again. 
     * 
     * @param object In-memory cached object
     * @return true if the object in cache need to be deleted, false if object is valid in cache
     */
    public abstract boolean isTransformationRevertRequired(Object object);
}
