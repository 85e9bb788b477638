/*
 * Base for resource transformers that rewrite a resource's parent folder path through an
 * ObjectPathTransformer in a given direction; by default it reports that a reverse transformation
 * is required.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;

public abstract class BaseResourceTransformer {

	public boolean isRevertTransformationRequired() {
		
		return true;
	}

	protected final void transformResourcePath (Resource resource, TransformationDirection direction, ObjectPathTransformer transformer)
	{
		String parentPath = resource.getParentPath();
		if (parentPath != null) {
			String transPath = transformer.transformPath(parentPath, direction);
			// The folder is set only when the transformed path differs, and a resource with a null
			// parent path is left unchanged.
			if (!parentPath.equals(transPath)) resource.setParentFolder(transPath);
		}
	}

}
