package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;

/**
 * Transforms the repository URI of an object permission.
 */
public class ObjectPermissionTransformer implements ObjectTransformer {

	/* (non-Javadoc)
	 * @see com.brirenex.jasperserver.multipleTenancy.ObjectTransformer#transform(java.lang.Object, com.brirenex.jasperserver.multipleTenancy.TransformationDirection, com.brirenex.jasperserver.multipleTenancy.ObjectPathTransformer)
	 */
	@Override
	public Object transform(Object object, TransformationDirection direction, ObjectPathTransformer transformer) {
		ObjectPermission permission = (ObjectPermission) object;
		
		// Sanity check
		if (permission.getURI() == null) {
			return permission;
		}

		String uri = permission.getURI();

		// For a value like "repo:/a/b" this yields "/a/b". The code assumes one separator
		// character follows "repo".
		if (uri.startsWith("repo")) {
			String path = uri.substring("repo".length() + 1);
			String transPath = transformer.transformPath(path, direction);
			// The URI is rewritten only when the path changed. The permission object is modified
			// in place and returned.
			if (!path.equals(transPath)) {
		        String internalURI = "repo:" + transPath;
		        permission.setURI(internalURI);
			}
		}
		return permission;
	}

    /**
     * Transformation of the ACE is required. It may be different for different tokens during reading
     * of the same token.
     * 
     * @return always true
     */
    @Override
    public boolean isRevertTransformationRequired() {
    	// Always true, because the transformed URI depends on the reader's context and must be
    	// reverted before writing.
    	return true;
    }
}
