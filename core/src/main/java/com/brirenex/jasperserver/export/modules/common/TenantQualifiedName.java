/*
 * Pairs a name with an organization id. The two-argument constructor takes the tenant id first and
 * the name second, the reverse of the field order; the no-argument constructor lets XMLDecoder
 * rebuild it.
 */
package com.brirenex.jasperserver.export.modules.common;

import java.io.Serializable;

/**
 * A user or role name with its organization, as an export writes it.
 */
public class TenantQualifiedName implements Serializable {

    private String name;
    private String tenantId;

    public TenantQualifiedName() {
    }

    public TenantQualifiedName(String tenantId, String name) {
        this.tenantId = tenantId;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
