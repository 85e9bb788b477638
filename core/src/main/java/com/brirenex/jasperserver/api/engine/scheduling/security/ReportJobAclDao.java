package com.brirenex.jasperserver.api.engine.scheduling.security;

import org.springframework.security.acl.basic.AclObjectIdentity;
import org.springframework.security.acl.basic.BasicAclEntry;
import org.springframework.security.acl.basic.SimpleAclEntry;

/**
 * The access control list of a report job: its owner may read, write and delete it, the
 * administrator role may administer it.
 */
public class ReportJobAclDao {

    private String administratorRole;

    public String getAdministratorRole() {
        return administratorRole;
    }

    public void setAdministratorRole(String administratorRole) {
        this.administratorRole = administratorRole;
    }

    public BasicAclEntry[] getJobAcls(AclObjectIdentity objectIdentity, String jobOwner) {
        // A new array is built on every call.
        return makeJobAclEntries(objectIdentity, jobOwner);
    }

    protected BasicAclEntry[] makeJobAclEntries(AclObjectIdentity objectIdentity, String jobOwner) {
        // The owner's entry comes first, then the role's. The null parent means no inherited
        // entries. If administratorRole is unset, the second entry has no recipient.
        return new BasicAclEntry[] {
                new SimpleAclEntry(jobOwner, objectIdentity, null, SimpleAclEntry.READ_WRITE_DELETE),
                new SimpleAclEntry(administratorRole, objectIdentity, null, SimpleAclEntry.ADMINISTRATION) };
    }
}
