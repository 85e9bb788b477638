/*
 * Forwards each security check to another RepositorySecurityChecker after rewriting the URI or
 * resource into internal form with a RepositoryPathTransformer. String URIs are converted
 * directly; resources go through toInternal, which swaps in a plain lookup holding the internal
 * URI only when the path actually changes. Each answer comes back from the wrapped checker
 * unchanged.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceLookupImpl;
import com.brirenex.jasperserver.api.metadata.common.service.impl.BaseRepositorySecurityChecker;
import com.brirenex.jasperserver.api.metadata.common.service.impl.RepositorySecurityChecker;

public class PathTransformationRepositorySecurityChecker extends BaseRepositorySecurityChecker {
    private RepositorySecurityChecker checker;
    private RepositoryPathTransformer transformer;

    public RepositorySecurityChecker getChecker() {
        return checker;
    }

    public void setChecker(RepositorySecurityChecker checker) {
        this.checker = checker;
    }

    public RepositoryPathTransformer getTransformer() {
        return transformer;
    }

    public void setTransformer(RepositoryPathTransformer transformer) {
        this.transformer = transformer;
    }

    /**
     * A null resource, or one with a null path, is passed on as it is. Example: if the path is P
     * and toInternalPath returns P again, the original resource with all its fields reaches the
     * checker; if it returns a different Q, the checker gets a new ResourceLookupImpl built here
     * with only the URI Q set.
     */
    protected Resource toInternal(Resource resource){
        if(resource == null || resource.getPath() == null)
            return resource;

        String path = resource.getPath();
        String internalPath = transformer.toInternalPath(path);

        if(!path.equals(internalPath)){
            resource = new ResourceLookupImpl();
            resource.setURIString(internalPath);
        }

        return resource;
    }

    public boolean isEditable(Resource resource) {
        return checker.isEditable(toInternal(resource));
    }

    /**
     * URI-based checks convert the string directly and never build a lookup object.
     */
    public boolean isFolderReadable(java.lang.String uri) {
        return checker.isFolderReadable(transformer.toInternalPath(uri));
    }

    public boolean isAdministrable(java.lang.String uri) {
        return checker.isAdministrable(transformer.toInternalPath(uri));
    }

    public boolean isAdministrable(Resource resource) {
        return checker.isAdministrable(toInternal(resource));
    }

    public boolean isExecutable(Resource resource) {
        return checker.isExecutable(toInternal(resource));
    }

    public boolean isRemovable(Resource resource) {
        return checker.isRemovable(toInternal(resource));
    }

    public boolean isResourceReadable(java.lang.String uri) {
        return checker.isResourceReadable(transformer.toInternalPath(uri));
    }
}
