/*
 * Maps a Folder's own path between internal and external form and writes the result back into the
 * same Folder object, which is then returned.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.common.domain.Folder;

/**
 * Transformer for Folder. This transformer doesn't wrap reference, and transforms node itself.
 */
public class FolderTransformer implements ObjectTransformer {

    public Object transform(Object object, TransformationDirection direction, ObjectPathTransformer transformer) {
        Folder folder = (Folder) object;
        String path = folder.getPath();
        String transPath = transformer.transformPath(path, direction);
        if (!path.equals(transPath)) {
            // A folder that maps onto the root, for example when the organization folder itself
            // becomes "/", is rebuilt as root with no parent and the name "/" instead of being
            // given a URI string.
            if ("/".equals(transPath)) {
                folder.setParentFolder((String)null);
                folder.setName("/");
            } else
                folder.setURIString(transPath);
        }
        return folder;
    }

    public boolean isRevertTransformationRequired() {
        return true;
    }
}
