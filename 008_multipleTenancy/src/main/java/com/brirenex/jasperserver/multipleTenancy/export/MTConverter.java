/*
 * Helpers for importing data without organizations into one organization: checkImportParameters
 * validates the options, createDefaultOrganization creates the target organization through the
 * multi-tenancy service, and doesCurrentUserHaveRole tests a user's roles by name. The root-role
 * and skipped-folder sets start empty unless injected and are only held and handed out here.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.export.modules.Parameters;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyService;

/**
 * Moves an import made without organizations (an upgrade) into one organization: the
 * organization's id and label options, the organization made when missing, the roles that stay
 * the root's and the folders not imported.
 */
public class MTConverter {

    /**
     * Parameter names without the leading dashes; the error message in checkImportParameters adds
     * them.
     */
    public static final String ORG_ARG = "organization";
    public static final String ORG_LABEL_ARG = "organization-label";
    public static final String MT_MY_ORG_DIR = "organization_1";

    private TenantService tenantService;
    private MultiTenancyService multiTenancyService;
    private Set<String> rootRoles = new HashSet<String>();
    private Set<String> skipFolders = new HashSet<String>();

    public TenantService getTenantService() {
        return tenantService;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public void setMultiTenancyService(MultiTenancyService multiTenancyService) {
        this.multiTenancyService = multiTenancyService;
    }

    public Set<String> getRootRoles() {
        return rootRoles;
    }

    public void setRootRoles(Set<String> rootRoles) {
        this.rootRoles = rootRoles;
    }

    public Set<String> getSkipFolders() {
        return skipFolders;
    }

    public void setSkipFolders(Set<String> skipFolders) {
        this.skipFolders = skipFolders;
    }

    /** An organization label needs the organization it labels. */
    public void checkImportParameters(Parameters params) {
        // A label without an organization id is rejected: given only organization-label, the
        // message reads "--organization-label needs --organization"; an id alone, or neither
        // option, passes.
        if (params.hasParameter(ORG_LABEL_ARG) && !params.hasParameter(ORG_ARG)) {
            throw new JSException("--" + ORG_LABEL_ARG + " needs --" + ORG_ARG);
        }
    }

    public Tenant createDefaultOrganization(String tenantId, String tenantName) {
        // Final so the anonymous command below can read it.
        final Tenant tenant = new TenantImpl();
        tenant.setId(tenantId);
        tenant.setAlias(tenantId);
        tenant.setParentId("organizations");
        // A missing name falls back to the id, so id acme with a null name gives name and
        // description acme; the id also serves as alias, and the parent is always organizations.
        tenant.setTenantName(tenantName != null ? tenantName : tenantId);
        tenant.setTenantDesc(tenant.getTenantName());
        // Creation runs as a command of the multi-tenancy service, and its result is cast to
        // Tenant.
        return (Tenant) multiTenancyService.executeCommand(new MultiTenancyService.Command() {
            public Object execute(MultiTenancyService.ServiceOperations ops) {
                return ops.createTenant(null, tenant, true);
            }
        });
    }

    public boolean doesCurrentUserHaveRole(User user, String roleName) {
        for (Iterator it = user.getRoles().iterator(); it.hasNext();) {
            // Names are compared exactly, so case must match; a user with no matching role gives
            // false.
            if (roleName.equals(((Role) it.next()).getRoleName())) {
                return true;
            }
        }
        return false;
    }
}
