package com.brirenex.jasperserver.export.modules.repository.beans;

import java.io.Serializable;

/**
 * A reference to a repository resource, as an export writes it.
 */
public class ResourceReferenceBean implements Serializable {

    private String externalURI;

    /**
     * Leaves externalURI null until setExternalURI is called.
     */
    public ResourceReferenceBean() {
    }

    public ResourceReferenceBean(String externalURI) {
        this.externalURI = externalURI;
    }

    public String getExternalURI() {
        return externalURI;
    }

    public void setExternalURI(String externalURI) {
        this.externalURI = externalURI;
    }
}
