/*
 * Maps the path of repo-protocol InternalURI values in the given direction. Other protocols, a
 * null path, or a path the mapping leaves unchanged return the input object itself.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.common.domain.InternalURI;
import com.brirenex.jasperserver.api.metadata.user.service.impl.InternalURIDefinition;

/**
 * Transformer for InternalURI. Transforms paths of repository ("repo" protocol) URIs.
 */
public class InternalURITransformer implements ObjectTransformer {
    public Object transform(Object object, TransformationDirection direction, ObjectPathTransformer transformer) {
        InternalURI o = (InternalURI) object;
        if ("repo".equals(o.getProtocol())) {
            String path = o.getPath();
            if (path != null) {
                String transPath = transformer.transformPath(path, direction);
                if (!path.equals(transPath))
                    o = new InternalURIDefinition(transPath);
            }
        }
        return o;
    }

    public boolean isRevertTransformationRequired() {
        return false;
    }
}
