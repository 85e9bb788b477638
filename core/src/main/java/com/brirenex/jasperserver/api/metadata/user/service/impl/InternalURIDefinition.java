/*
 * Wraps a repository path as an immutable InternalURI whose protocol is always "repo"; getURI
 * joins them, so "/reports/sales" becomes "repo:/reports/sales", the form
 * ObjectPermissionServiceImpl matches stored URIs against.
 */
package com.brirenex.jasperserver.api.metadata.user.service.impl;

import java.io.Serializable;

import com.brirenex.jasperserver.api.metadata.common.domain.InternalURI;

/**
 * A repository path as an InternalURI ("repo:" + path).
 */
public class InternalURIDefinition implements InternalURI, Serializable {

    private final String path;

    public InternalURIDefinition(String path) {
        this.path = path;
    }

    public String getProtocol() {
        return "repo";
    }

    public String getPath() {
        return path;
    }

    public String getURI() {
        return getProtocol() + ":" + path;
    }

    public String toString() {
        return getURI();
    }
}
