/*
 * Builds the ACL entries for a report job in a multi-tenant setup. The multi-tenancy configuration
 * splits the job owner string into a user name and a tenant id. The owner gets read, write and
 * delete rights, and the administrator role of the owner's tenant gets administration rights.
 */
package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.api.engine.scheduling.security.ReportJobAclDao;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.SimpleTenantQualifiedPrincipal;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;

import org.springframework.security.acl.basic.AclObjectIdentity;
import org.springframework.security.acl.basic.BasicAclEntry;
import org.springframework.security.acl.basic.SimpleAclEntry;

public class MultiTenancyReportJobAclDao extends ReportJobAclDao {
    private MultiTenancyConfiguration configuration;

    public MultiTenancyConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(MultiTenancyConfiguration configuration) {
        this.configuration = configuration;
    }

    protected BasicAclEntry[] makeJobAclEntries(AclObjectIdentity objectIdentity, String jobOwner) {
        TenantQualifiedName ownerQName = configuration.parseQualifiedName(jobOwner);
        SimpleTenantQualifiedPrincipal principal = new SimpleTenantQualifiedPrincipal(ownerQName.getName(), ownerQName.getTenantId());
        SimpleAclEntry userReadEntry = new SimpleAclEntry(principal, objectIdentity, null, SimpleAclEntry.READ_WRITE_DELETE);
        // Both entries share the object identity and a null parent, and the role entry is paired
        // with the owner's tenant id; the owner entry comes first in the returned array.
        SimpleTenantAclEntry admReadEntry = new SimpleTenantAclEntry(getAdministratorRole(), ownerQName.getTenantId(), objectIdentity, null, SimpleAclEntry.ADMINISTRATION);

        return new BasicAclEntry[] { userReadEntry, admReadEntry };
    }
}
