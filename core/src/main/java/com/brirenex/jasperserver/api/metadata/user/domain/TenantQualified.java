package com.brirenex.jasperserver.api.metadata.user.domain;

/**
 * An object that belongs to an organization (tenant); null is the root.
 */
public interface TenantQualified {

    /**
     * Null means the object belongs to the root organization.
     */
    String getTenantId();
}
