/*
 * Supplies the path conversions of DefaultPathTransformer as two fixed PathTransformation objects,
 * one delegating to toInternalPath and the other to toExternalPath. It takes the organization path
 * from the tenant URI of the context's organization.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.JSException;

public class TenantUriPathTransformer extends DefaultPathTransformer{

    private PathTransformation toInternal = new PathTransformation() {
        public String transformPath(String path) {
            return toInternalPath(path);
        }
    };

    private PathTransformation toExternal = new PathTransformation() {
        public String transformPath(String path) {
            return toExternalPath(path);
        }
    };

    protected String getOrganizationPath(MultiTenancyContext multiTenancyContext) {
        return multiTenancyContext.getOrganization().getTenantUri();
    }

    /**
     * Returns the same instance on every call for a given direction. Any other value throws
     * JSException, and a null direction makes the switch throw NullPointerException.
     */
    @Override
    public PathTransformation getTransformation(TransformationDirection direction) {
        PathTransformation transformation;
        switch (direction) {
            case TO_INTERNAL:
                transformation = toInternal;
                break;
            case TO_EXTERNAL:
                transformation = toExternal;
                break;
            default:
                throw new JSException("Unknown transformation direction " + direction);
        }
        return transformation;
    }
}
