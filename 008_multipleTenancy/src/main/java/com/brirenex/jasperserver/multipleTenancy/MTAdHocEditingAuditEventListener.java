/*
 * Gives the ad hoc editing audit listener external URIs by mapping each internal URI through the
 * TO_EXTERNAL transformation of the injected path transformer, which must be set before use.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.ji.logging.audit.custom.AdHocEditingAuditEventListener;

public class MTAdHocEditingAuditEventListener extends AdHocEditingAuditEventListener {

    private MultiTenancyPathTransformer pathTransformer;

    public void setPathTransformer(MultiTenancyPathTransformer pathTransformer) {
        this.pathTransformer = pathTransformer;
    }

    protected String getExternalUri(String internalUri) {

        PathTransformation pathTransformation = pathTransformer.getTransformation(TransformationDirection.TO_EXTERNAL);
        return pathTransformation.transformPath(internalUri);
    }
}
