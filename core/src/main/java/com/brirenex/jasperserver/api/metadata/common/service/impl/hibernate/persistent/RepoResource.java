package com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent;

/**
 * A resource as the repository stores it.
 */
public class RepoResource {

    /**
     * Kept as a plain string; nothing here checks its form.
     */
    private String resourceURI;

    public String getResourceURI() {
        return resourceURI;
    }

    public void setResourceURI(String resourceURI) {
        this.resourceURI = resourceURI;
    }
}
