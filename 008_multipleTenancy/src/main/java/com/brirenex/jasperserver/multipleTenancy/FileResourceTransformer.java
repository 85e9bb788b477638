/*
 * Extends the generic resource transformation for file resources: after the resource's own path
 * and its resource-valued properties are handled, a file that only references another file also
 * has its reference URI mapped in the same direction.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;

/**
 * Transformer for FileResource. Handles dependencies in FileResource (through referenceURI field)
 */
public class FileResourceTransformer extends GenericResourceTransformer {

	protected void doTransformResource(Resource resource, TransformationDirection direction,
									   ObjectPathTransformer transformer) {
		super.doTransformResource(resource, direction, transformer);
		FileResource fileRes = (FileResource) resource;
		// Only referencing files carry a reference URI, and a null one is skipped; the setter runs
		// only when the mapping actually changed the path.
		if (fileRes.isReference()) {
			String referencePath = fileRes.getReferenceURI();
			if (referencePath != null) {
				String transReferencePath = transformer.transformPath(referencePath, direction);
				if (!referencePath.equals(transReferencePath))
					fileRes.setReferenceURI(transReferencePath);
			}

		}
	}
}
