/*
 * Converts a resource lookup's path in place through transformResourcePath and returns the same
 * lookup; the object must be a ResourceLookup, or the cast throws ClassCastException.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;

public class ResourceLookupTransformer extends BaseResourceTransformer implements ObjectTransformer 
{
	public Object transform(Object object, TransformationDirection direction, ObjectPathTransformer transformer)
	{
		ResourceLookup resource = (ResourceLookup) object;
		
		transformResourcePath(resource, direction, transformer);
		
		return resource;
	}
}
