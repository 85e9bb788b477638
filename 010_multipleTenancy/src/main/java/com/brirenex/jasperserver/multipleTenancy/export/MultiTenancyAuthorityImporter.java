/*
 * Imports roles and users from an export into a multi-tenant repository, extending the base
 * authority importer. Each role or user element names an entity and, through a configurable
 * attribute, its tenant. The bean is read from a per-tenant subdirectory, turned into a domain
 * object and saved unless it already exists. In upgrade mode, init first picks a target
 * organization and creates it if absent. Non-root roles, non-root role references in users, and
 * users without a superuser, anonymous or ETL admin role are then moved into that organization.
 * The converter must be injected before init, because upgrade mode depends on it.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.export.modules.ImporterModuleContext;
import com.brirenex.jasperserver.export.modules.auth.AuthorityImporter;
import com.brirenex.jasperserver.export.modules.auth.AuthorityModuleConfiguration;
import com.brirenex.jasperserver.export.modules.auth.beans.RoleBean;
import com.brirenex.jasperserver.export.modules.auth.beans.UserBean;
import com.brirenex.jasperserver.export.modules.common.TenantQualifiedName;
import com.brirenex.jasperserver.export.util.PathUtils;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;
import com.brirenex.ji.license.LicenseManager;

import org.dom4j.Element;

public class MultiTenancyAuthorityImporter extends AuthorityImporter {

    private MTConverter mtconverter;
    private boolean upgrade;
    private String prependOrg;


    @Override
    public void init(ImporterModuleContext moduleContext) {
        // Runs before the upgrade setup below, which reads the import parameters.
        super.init(moduleContext);
        upgrade = isUpgrade();
        if (upgrade) {
            mtconverter.checkImportParameters(this.params); 
            // The target organization is the org argument's value when given, otherwise the
            // converter's default directory constant. For example, with no org argument every
            // non-root role goes to MT_MY_ORG_DIR.
            prependOrg = params.hasParameter(mtconverter.ORG_ARG) ? params.getParameterValue(mtconverter.ORG_ARG) : mtconverter.MT_MY_ORG_DIR;
            if (mtconverter.getTenantService().getTenant(executionContext, prependOrg) == null) {
                // The new organization's label comes from the label argument, falling back to the
                // org argument's value.
                String orgName = params.hasParameter(mtconverter.ORG_LABEL_ARG) ? params.getParameterValue(mtconverter.ORG_LABEL_ARG) : params.getParameterValue(mtconverter.ORG_ARG);
                mtconverter.createDefaultOrganization(prependOrg, orgName);
            }
        }
    }

    protected void processRole(Element roleElement) {
        final String roleName = roleElement.getText();
        final String roleTenantId = roleElement.attributeValue(getMultiTenancyAuthorityModuleConfiguration().getTenantIdAttributeName());
        // Role files live in a subdirectory of the roles directory named after the element's
        // tenant attribute.
        String tenantPath = PathUtils.concatPaths(getConfiguration().getRolesDirName(), roleTenantId);
        String file = getRoleFile(roleName);
        RoleBean roleBean = (RoleBean) deserialize(tenantPath, file, getConfiguration().getSerializer());
        Role role = createRole(roleBean);
        // The tenant is changed after createRole, so both the bean and the domain role are
        // updated. The bean is still used for the existence check and the messages. Root roles
        // keep the tenant they were exported with.
        if (!isRoleRoot(roleName) && upgrade) {
            roleBean.setTenantId(prependOrg);
            role.setTenantId(prependOrg);
        }
        // Existing roles are never overwritten; only a warning is logged.
        if (alreadyExists(roleBean)) {
            commandOut.warn("Role " + roleBean.getRoleName() + (roleBean.getTenantId() == null ? "" : " of tenant " + roleBean.getTenantId()) + " already exists, skipping.");
        } else {
            saveRole(role);
            commandOut.info("Created role " + role.getRoleName() + (roleBean.getTenantId() == null ? "" : " of tenant " + roleBean.getTenantId()));
        }
    }

     protected boolean alreadyExists(RoleBean roleBean) {
        // The qualified name uses the bean's tenant, which may have been reassigned. On upgrade
        // the check therefore looks in the target organization.
        String roleQName = getMultiTenancyConfiguration().makeQualifiedName(roleBean.getTenantId(), roleBean.getRoleName());
        return getConfiguration().getAuthorityService().getRole(executionContext, roleQName) != null;
    }




    LicenseManager licenseManager = LicenseManager.getInstance();
    protected void processUser(Element userElement) {
        final String username = userElement.getText();
        final String userTenantId = userElement.attributeValue(getMultiTenancyAuthorityModuleConfiguration().getTenantIdAttributeName());
        String tenantPath = PathUtils.concatPaths(getConfiguration().getUsersDirName(), userTenantId);
        String file = getUserFile(username);

        UserBean userBean = (UserBean) deserialize(tenantPath, file, getConfiguration().getSerializer());

        // Role references are rewritten before createUser so the new user points at the relocated
        // roles. This mirrors the tenant change made in processRole and keeps user-role links
        // consistent.
        if (upgrade && userBean.getRoleNames() != null) {
            for (int i = 0; i < userBean.getRoleNames().length; i++) {
                TenantQualifiedName roleName = userBean.getRoleNames()[i];
                if (!isRoleRoot(roleName.getName())) {
                    roleName.setTenantId(prependOrg);
                }
            }
        }
        User user = createUser(userBean);

        // on upgrade, users without a system-level role are moved into the target organization
        boolean moveUserToOrg = upgrade && !mtconverter.doesCurrentUserHaveRole(user, "ROLE_SUPERUSER") && !mtconverter.doesCurrentUserHaveRole(user, "ROLE_ANONYMOUS") && !mtconverter.doesCurrentUserHaveRole(user, "ROLE_ETL_ADMIN");
        // A user holding any of the three roles keeps the tenant it was exported with.
        if (moveUserToOrg) {
            userBean.setTenantId(prependOrg);
            user.setTenantId(prependOrg);
        }
        // Suffix for log lines; a null or empty tenant id gives no suffix.
        String tenantMessage = user.getTenantId() != null && !user.getTenantId().equals("") ? " of tenant "+ user.getTenantId() : "";
        if (!alreadyExists(userBean)) {
            Boolean canImportUser = true;
            if (canImportUser){
                saveUser(user);
                saveUserAttributes(user, userBean.getAttributes());
                commandOut.info("Created user " + userBean.getUsername() + tenantMessage);
            }
        } else if (isUpdate() || isUpdateCoreUsers() && isCoreUser(userBean)) {
            // The update targets the name built from the bean's tenant, which on upgrade is the
            // target organization.
            String userQName = getMultiTenancyConfiguration().makeQualifiedName(userBean.getTenantId(), userBean.getUsername());
            updateUser(userQName, user);
            saveUserAttributes(user, userBean.getAttributes());
            commandOut.info("Updated user " + userBean.getUsername() + tenantMessage);
        } else {
            commandOut.warn("User " + userBean.getUsername() + tenantMessage + " already exists, skipping.");
        }
    }

    /**
     * Matches only two fixed pairs: one username in a fixed organization, and another username
     * with a null or empty tenant. Username comparison is case-sensitive.
     */
    protected boolean isCoreUser(UserBean userBean) {
        if (userBean.getUsername().equals("jasperadmin") && "organization_1".equals(userBean.getTenantId())) {
            return true;
        } else if (userBean.getUsername().equals("superuser") && (userBean.getTenantId() == null || userBean.getTenantId().equals(""))) {
            return true;
        }
        return false;
    }


    protected boolean alreadyExists(UserBean userBean) {
        String userQName = getMultiTenancyConfiguration().makeQualifiedName(userBean.getTenantId(), userBean.getUsername());
        return getConfiguration().getAuthorityService().getUser(executionContext, userQName) != null;
    }

	@Override
	public void setConfiguration(AuthorityModuleConfiguration configuration) {
		// Rejects any non-null configuration of another type, so the cast in
		// getMultiTenancyAuthorityModuleConfiguration holds for configurations set here. Null is
		// passed through.
		if (configuration != null && !(configuration instanceof MultiTenancyAuthorityModuleConfiguration))
			throw new IllegalArgumentException("A " + MultiTenancyAuthorityModuleConfiguration.class.getName() + " instance is required");
		super.setConfiguration(configuration);
	}
	
    private boolean isRoleRoot(String roleName) {
        // Root roles are those listed by the converter. They are never reassigned to the target
        // organization.
        return mtconverter.getRootRoles().contains(roleName);
    }


	public MultiTenancyAuthorityModuleConfiguration getMultiTenancyAuthorityModuleConfiguration(){
        return (MultiTenancyAuthorityModuleConfiguration)super.getConfiguration();
    }
    
    public void setMultiTenancyAuthorityModuleConfiguration(MultiTenancyAuthorityModuleConfiguration configuration) { 
        super.setConfiguration(configuration);
    }
    protected MultiTenancyConfiguration getMultiTenancyConfiguration() {
        return getMultiTenancyAuthorityModuleConfiguration().getMultiTenancyConfiguration();
    }

    public MTConverter getMtconverter() {
        return mtconverter;
    }

    public void setMtconverter(MTConverter mtconverter) {
        this.mtconverter = mtconverter;
    }
}
