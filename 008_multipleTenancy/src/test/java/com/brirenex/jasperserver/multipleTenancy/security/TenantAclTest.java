/*
 * A test of job ACLs across organizations. It reads the ACL for two jobs, one owned by joeuser of
 * organization_1 and one by jasperadmin of organization_2, from the job ACL DAO. It then runs the
 * effective-ACL resolver against the value login returns for several principals. The resolver
 * hands back the original entry instances and null, not an empty array, when nothing applies.
 */
package com.brirenex.jasperserver.multipleTenancy.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.springframework.security.acl.AclEntry;
import org.springframework.security.acl.basic.BasicAclEntry;
import org.springframework.security.acl.basic.NamedEntityObjectIdentity;
import org.springframework.security.acl.basic.SimpleAclEntry;

import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.SimpleTenantQualifiedPrincipal;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyWiringSupport;

/**
 * T7: a report job's ACL gives its owner read/write/delete and the owner organization's
 * administrator role administration; the effective entries are limited to the principal's
 * organization, and the owner's entry goes to the owner, not to a same-named user of another one.
 */
public class TenantAclTest extends MultiTenancyWiringSupport {

    @Test
    public void jobAclOfOwnerAndOwnerOrganizationAdministrators() {
        // The owner is passed as "name|organization".
        BasicAclEntry[] acl = bean("reportJobAclDao", MultiTenancyReportJobAclDao.class)
                .getJobAcls(new NamedEntityObjectIdentity("ReportJob", "7"), "joeuser|organization_1");
        assertEquals(2, acl.length);
        assertEquals(new SimpleTenantQualifiedPrincipal("joeuser", "organization_1"), acl[0].getRecipient());
        assertEquals(SimpleAclEntry.READ_WRITE_DELETE, acl[0].getMask());
        assertEquals("ROLE_ADMINISTRATOR", acl[1].getRecipient());
        // The role entry carries its organization, which the resolver matches against the
        // principal.
        assertEquals("organization_1", ((TenantQualified) acl[1]).getTenantId());
        assertEquals(SimpleAclEntry.ADMINISTRATION, acl[1].getMask());

        TenantEffectiveAclsResolver resolver = bean("tenantEffectiveAclsResolver", TenantEffectiveAclsResolver.class);
        AclEntry[] own = resolver.resolveEffectiveAcls(acl, login("jasperadmin|organization_1", "jasperadmin"));
        assertEquals(1, own.length);
        // organization_1's administrator gets only the role entry; organization_2's administrator
        // gets null.
        assertSame(acl[1], own[0]);
        assertNull(resolver.resolveEffectiveAcls(acl, login("jasperadmin|organization_2", "secret")));

        AclEntry[] owner = resolver.resolveEffectiveAcls(acl, login("joeuser|organization_1", "joeuser"));
        assertEquals(1, owner.length);
        // The owner gets only its own entry, not the administrator role's.
        assertSame(acl[0], owner[0]);
        BasicAclEntry[] otherOwner = bean("reportJobAclDao", MultiTenancyReportJobAclDao.class)
                .getJobAcls(new NamedEntityObjectIdentity("ReportJob", "8"), "jasperadmin|organization_2");
        // Job 8's owner has the same user name as the caller, but in organization_2, so nothing
        // applies.
        assertNull(resolver.resolveEffectiveAcls(otherOwner, login("jasperadmin|organization_1", "jasperadmin")));
    }
}
