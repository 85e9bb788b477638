/*
 * Decorates another PathTransformation so that paths starting with "repo" are treated as prefixed
 * URIs. The first five characters are removed, the rest is transformed by the wrapped
 * transformation, and the prefix is put back as "repo:". Other paths go straight to the wrapped
 * transformation.
 */
package com.brirenex.jasperserver.multipleTenancy;

import java.io.Serializable;

public class UriPathTransformationWrapper implements PathTransformation, Serializable {
    private final PathTransformation pathTransformation;

    public UriPathTransformationWrapper(PathTransformation pathTransformation) {
        this.pathTransformation = pathTransformation;
    }

    public PathTransformation getPathTransformation() {
        return pathTransformation;
    }

    public String transformPath(String path) {
        if (path.startsWith("repo")) {
            return transformURI(path);
        }

        return pathTransformation.transformPath(path);
    }

    protected String transformURI(String uri) {
        // strip the "repo:" prefix, transform the path and put the prefix back
        String realPath = uri.substring("repo".length() + 1);
        String transPath = pathTransformation.transformPath(realPath);
        // If the wrapped transformation leaves the path alone, the original URI is returned as it
        // was. If it maps "/a" to "/x/a", then "repo:/a" becomes "repo:/x/a".
        if (!realPath.equals(transPath)) {
            return "repo" + ":" + transPath;
        }

        return uri;
    }
}
