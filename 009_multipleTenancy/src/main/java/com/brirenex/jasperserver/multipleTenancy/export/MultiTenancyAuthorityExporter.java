/*
 * Exports users and roles per tenant. Before the inherited user and role setup, it computes the
 * ids of the tenants visible from the task's root tenant, and getUsers and getRoles then fetch
 * only those tenants' authorities. Each user or role is serialized into a subdirectory named by
 * its tenant id. Its index element gets a tenant attribute, named by the multi-tenancy module
 * configuration, which the importer reads back to find that subdirectory. The configuration must
 * be a MultiTenancyAuthorityModuleConfiguration, because the getters cast to it.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.core.util.PathUtils;
import com.brirenex.jasperserver.export.modules.auth.AuthorityExporter;
import com.brirenex.jasperserver.export.modules.auth.AuthorityModuleConfiguration;
import com.brirenex.jasperserver.export.modules.auth.beans.RoleBean;
import com.brirenex.jasperserver.export.modules.auth.beans.UserBean;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

public class MultiTenancyAuthorityExporter extends AuthorityExporter {
    
    /**
     * ids of the tenants visible to this export, or null when there is no root tenant;
     * used to filter tenant specific roles and users from the export
     */
    private Set<String> visibleTenantIds;

    @Override
    protected void initUsersAndRoles() {
        // Set first so that getUsers, getRoles and isNotVisibleAuthority, which all read this
        // field, see the set for the current root tenant.
        visibleTenantIds = getVisibleTenantIds(tenantService);
        super.initUsersAndRoles();
    }

    @Override
    protected List<User> getUsers() {
        // Null means there is no root tenant, so the inherited unrestricted lookup is used;
        // otherwise only authorities of the visible tenants are fetched.
        if (visibleTenantIds == null) {
            return super.getUsers();
        } else {
            return getConfiguration().getAuthorityService().getTenantUsers(executionContext, visibleTenantIds, null);
        }
    }

    @Override
    protected List<Role> getRoles() {
        if (visibleTenantIds == null) {
            return super.getRoles();
        } else {
            return getConfiguration().getAuthorityService().getTenantRoles(executionContext, visibleTenantIds, null);
        }
    }

    protected void export(User user) {
        commandOut.info("Exporting user " + user.getUsername()
                + (user.getTenantId() == null ? "" : " of tenant " + user.getTenantId()));
        UserBean userBean = new UserBean();
        userBean.copyFrom(user);
        userBean.setAttributes(prepareAttributesBeans(user.getAttributes()));
        
        // The tenant id becomes a subdirectory of the users directory, so users with the same name
        // in different tenants are written to separate files.
        String outputDir = PathUtils.concatPaths(getConfiguration().getUsersDirName(), user.getTenantId());
        
        mkdir(outputDir);
        serialize(userBean, outputDir, getUserFile(user), getConfiguration().getSerializer());
        
        // The index entry carries the tenant id, which is how the importer rebuilds this same
        // directory path.
        addIndexElement(user);
    }
    
    @Override
    protected Element addIndexElement(User user) {
        Element userElement = super.addIndexElement(user);
        
        setTenantAttribute(userElement, user.getTenantId());
        
        return userElement;
    }

    protected void setTenantAttribute(Element element, String tenantId) {
        // Authorities without a tenant get no attribute, so the importer reads a null tenant id
        // for them and uses the base directory.
        if (tenantId != null) {
            String attributeName = getMultiTenancyAuthorityModuleConfiguration().getTenantIdAttributeName();
            element.addAttribute(attributeName, tenantId);
        }
    }
    
    protected void exportRole(Role role) {
        commandOut.info("Exporting role " + role.getRoleName()
                + (role.getTenantId() == null ? "" : " of tenant " + role.getTenantId()));
        RoleBean roleBean = new RoleBean();
        roleBean.copyFrom(role);
        
        String outputDir = PathUtils.concatPaths(getConfiguration().getRolesDirName(), role.getTenantId()); 
        
        mkdir(outputDir);
        serialize(roleBean, outputDir, getRoleFile(role), getConfiguration().getSerializer());
        
        addIndexElement(role);
    }
    
    @Override
    protected Element addIndexElement(Role role) {
        Element roleElement = super.addIndexElement(role);
        
        setTenantAttribute(roleElement, role.getTenantId());
        
        return roleElement;
    }

    @Override
    public void setConfiguration(AuthorityModuleConfiguration configuration) {
        // Null passes the check, but any other configuration type is rejected because the getters
        // cast to the multi-tenancy type.
        if (configuration != null && !(configuration instanceof MultiTenancyAuthorityModuleConfiguration)) {
            throw new IllegalArgumentException("A " + MultiTenancyAuthorityModuleConfiguration.class.getName()
                    + " instance is required");
        }
        super.setConfiguration(configuration);
    }


    private Set<String> getVisibleTenantIds(TenantService tenantService) {

        if (rootTenant == null) {
            return null;
        }

        List<String> tenants = new ArrayList<String>();
        tenants.add(rootTenant.getId());
        // Example: root "org_a" with sub-tenants "org_b" and "org_c" gives {org_a, org_b, org_c},
        // and with skip-suborganizations only {org_a}; the HashSet drops any repeated ids.
        if (!exportParams.hasParameter("skip-suborganizations")) {
            tenants.addAll(tenantService.getAllSubTenantIdList(executionContext, rootTenant.getId()));
        }

        return new HashSet<String>(tenants);
    }


    public MultiTenancyAuthorityModuleConfiguration getMultiTenancyAuthorityModuleConfiguration() {
        return (MultiTenancyAuthorityModuleConfiguration) super.getConfiguration();
    }

    public void setMultiTenancyAuthorityModuleConfiguration(MultiTenancyAuthorityModuleConfiguration configuration) {
        super.setConfiguration(configuration);
    }
    
    protected MultiTenancyConfiguration getMultiTenancyConfiguration() {
        return getMultiTenancyAuthorityModuleConfiguration().getMultiTenancyConfiguration();
    }
    
    protected String getRoleName(Role role) {
        return getMultiTenancyConfiguration().makeQualifiedName(role.getTenantId(), role.getRoleName());
    }

    protected String getUserName(User user) {
        return getMultiTenancyConfiguration().makeQualifiedName(user.getTenantId(), user.getUsername());
    }

    /**
     * Example with root "org_a": a role of "org_b" is hidden unless org_b is in the set, and a
     * tenantless role is hidden; with root "organizations", tenantless roles stay visible.
     */
    protected boolean isNotVisibleAuthority(TenantQualified qualified) {
        if (visibleTenantIds == null) {
            return false;
        }
        if (qualified.getTenantId() == null) {
            return rootTenant != null && !rootTenant.getId().equals("organizations");
        }
        return !visibleTenantIds.contains(qualified.getTenantId());
    }
}
