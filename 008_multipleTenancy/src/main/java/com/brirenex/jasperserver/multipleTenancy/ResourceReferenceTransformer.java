/*
 * Converts the path inside a resource reference in place and asks for a revert, so the caller's
 * reference is restored after the call.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

public class ResourceReferenceTransformer implements ObjectTransformer {
    public Object transform(Object object, TransformationDirection direction,
            ObjectPathTransformer transformer) {
        ResourceReference reference = (ResourceReference) object;
        // A local reference hands its embedded resource to the object transformer, whose return
        // value is unused. Otherwise the reference URI is converted and set only when it changes,
        // and a null URI is left alone.
        if(reference.isLocal())
        	transformer.transform(reference.getLocalResource(), direction);
        else
        {
	        String referencePath = reference.getReferenceURI();
	        if (referencePath != null)
	        {
		        String transReferencePath = transformer.transformPath(referencePath, direction);
		        if (!referencePath.equals(transReferencePath))
		        	reference.setReference(transReferencePath);
	        }
        }
        return reference;
    }

	public boolean isRevertTransformationRequired() {
		return true;
	}
}
