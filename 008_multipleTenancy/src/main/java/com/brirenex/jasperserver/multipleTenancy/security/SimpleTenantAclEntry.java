/*
 * ACL entry for Spring Security's basic ACLs that also carries an organization id, exposed through
 * the TenantQualified interface.
 */
package com.brirenex.jasperserver.multipleTenancy.security;

import org.springframework.security.acl.basic.AclObjectIdentity;
import org.springframework.security.acl.basic.SimpleAclEntry;

import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;

/**
 * An ACL entry whose recipient (e.g. a role name) belongs to an organization.
 */
public class SimpleTenantAclEntry extends SimpleAclEntry implements TenantQualified {

    private final String tenantId;

    public SimpleTenantAclEntry(Object recipient, String tenantId, AclObjectIdentity aclObjectIdentity,
            AclObjectIdentity aclObjectParentIdentity, int mask) {
        // Recipient, object identities and mask go to SimpleAclEntry unchanged; only the
        // organization id is kept here, and it cannot change afterwards.
        super(recipient, aclObjectIdentity, aclObjectParentIdentity, mask);
        this.tenantId = tenantId;
    }

    public String getTenantId() {
        return tenantId;
    }
}
