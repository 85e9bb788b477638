/*
 * Points at a resource in one of two ways: it holds a local resource object, or it stores a
 * repository URI. Each setter clears the other form, so after a setter call at most one form is
 * set.
 */
package com.brirenex.jasperserver.api.metadata.common.domain;

import java.io.Serializable;

/**
 * A link from one resource to another: either a resource held locally or the URI of a
 * repository resource.
 */
public class ResourceReference implements Serializable {

    private Resource localResource;
    private String referenceURI;

    public ResourceReference(Resource localResource) {
        this.localResource = localResource;
    }

    public ResourceReference(String referenceURI) {
        this.referenceURI = referenceURI;
    }

    public boolean isLocal() {
        return localResource != null;
    }

    public Resource getLocalResource() {
        return localResource;
    }

    /**
     * Clearing the URI makes the local resource the only target.
     */
    public void setLocalResource(Resource localResource) {
        this.localResource = localResource;
        this.referenceURI = null;
    }

    public String getReferenceURI() {
        return referenceURI;
    }

    /**
     * Clearing the local resource makes isLocal false, so getTargetURI returns this URI.
     */
    public void setReference(String referenceURI) {
        this.referenceURI = referenceURI;
        this.localResource = null;
    }

    /**
     * A local target is named by its own URI string. A reference built with a null resource yields
     * null here.
     */
    public String getTargetURI() {
        return isLocal() ? localResource.getURIString() : referenceURI;
    }
}
