/*
 * Imports users and roles, reading each one from the tenant subdirectory named by its index
 * element's tenant attribute. In upgrade mode, init ensures the target organization exists and
 * stores its id in prependOrg. processRole and processUser then move non-root roles, role
 * references and most users into that organization. Each authority is skipped when
 * TenantImportMergeUtil reports its tenant as access-denied. Otherwise it is created, updated or
 * skipped depending on whether it already exists under its qualified name. init must run before
 * processRole and processUser because they read upgrade and prependOrg.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.core.util.PathUtils;
import com.brirenex.jasperserver.export.modules.ImporterModuleContext;
import com.brirenex.jasperserver.export.modules.auth.AuthorityImporter;
import com.brirenex.jasperserver.export.modules.auth.AuthorityModuleConfiguration;
import com.brirenex.jasperserver.export.modules.auth.beans.RoleBean;
import com.brirenex.jasperserver.export.modules.auth.beans.UserBean;
import com.brirenex.jasperserver.export.modules.common.TenantQualifiedName;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;

import org.dom4j.Element;

public class MultiTenancyAuthorityImporter extends AuthorityImporter {
    

    private MTConverter mtconverter;

    protected TenantImportMergeUtil tenantImportMergeUtil;

    private boolean upgrade;
    private String prependOrg;

    public MTConverter getMtconverter() {
        return mtconverter;
    }

    public void setMtconverter(MTConverter mtconverter) {
        this.mtconverter = mtconverter;
    }

    public void setTenantImportMergeUtil(TenantImportMergeUtil tenantImportMergeUtil) {
        this.tenantImportMergeUtil = tenantImportMergeUtil;
    }

    @Override
    public void init(ImporterModuleContext moduleContext) {
        super.init(moduleContext);
        upgrade = isUpgrade();
        if (upgrade){
            mtconverter.checkImportParameters(params);
            // Without the organization argument, all upgraded authorities go into the
            // MT_MY_ORG_DIR organization.
            prependOrg = params.hasParameter(mtconverter.ORG_ARG) ? params.getParameterValue(mtconverter.ORG_ARG): mtconverter.MT_MY_ORG_DIR;
            // The target organization is created on demand. Without the label argument it is named
            // by its id.
            if (mtconverter.getTenantService().getTenant(executionContext, prependOrg) == null){
                String orgName = params.hasParameter(mtconverter.ORG_LABEL_ARG) ? params.getParameterValue(mtconverter.ORG_LABEL_ARG) : prependOrg;
                mtconverter.createDefaultOrganization(prependOrg, orgName);
            }
        }
    }

    protected void processRole(Element roleElement) {
        String roleName = roleElement.getText();
        String roleTenantId = roleElement.attributeValue(getMultiTenancyAuthorityModuleConfiguration().getTenantIdAttributeName());
        
        // A missing tenant attribute gives a null tenant id, which matches the exporter writing no
        // attribute for tenantless roles.
        String tenantPath = PathUtils.concatPaths(getConfiguration().getRolesDirName(), roleTenantId);
        String file = getRoleFile(roleName);
        
        RoleBean roleBean = (RoleBean) deserialize(tenantPath, file, getConfiguration().getSerializer());
        
        Role role = createRole(roleBean);

        // Roles listed as root roles by mtconverter keep their tenant. The bean and the role are
        // both retargeted because the role was already built from the bean.
        if (!isRoleRoot(roleName) && upgrade) {
            roleBean.setTenantId(prependOrg);
            role.setTenantId(prependOrg);
        }

        // The access check comes first, so a role of a tenant that was not created is reported as
        // skipped even if a role with that name exists.
        if (tenantImportMergeUtil.isAccessDeniedTenantId(role.getTenantId(), getContextAttributes())) { 
            commandOut.warn("Role " + role.getRoleName() + (role.getTenantId() == null ? "" : " of tenant " + role.getTenantId()) + " is skipping, organization was not created");
        } else if (alreadyExists(role)) {
            commandOut.warn("Role " + role.getRoleName() + (role.getTenantId() == null ? "" : " of tenant " + role.getTenantId()) + " already exists, skipping.");
        } else {
            saveRole(role);
            commandOut.info("Created role " + role.getRoleName() + (role.getTenantId() == null ? "" : " of tenant " + role.getTenantId()));
        }
    }
    
    protected boolean alreadyExists(Role role) {
        // The lookup uses the tenant-qualified name, so equal role names in different tenants do
        // not count as duplicates.
        String roleQName = getMultiTenancyConfiguration().makeQualifiedName(role.getTenantId(), role.getRoleName());
        return getConfiguration().getAuthorityService().getRole(executionContext, roleQName) != null;
    }

    protected void processUser(Element userElement) {
        String username = userElement.getText();
        String userTenantId = userElement.attributeValue(getMultiTenancyAuthorityModuleConfiguration().getTenantIdAttributeName());
        
        String tenantPath = PathUtils.concatPaths(getConfiguration().getUsersDirName(), userTenantId);
        String file = getUserFile(username);
        
        UserBean userBean = (UserBean) deserialize(tenantPath, file, getConfiguration().getSerializer());

        // Role references are retargeted before createUser, so the built user points at the roles
        // that processRole moved into prependOrg.
        if (upgrade && userBean.getRoleNames() != null){
            for (int i  = 0; i < userBean.getRoleNames().length; i++){
                TenantQualifiedName roleName = userBean.getRoleNames()[i];
                if (!isRoleRoot(roleName.getName())){
                    roleName.setTenantId(prependOrg);
                }
            }
        }
        
        User user = createUser(userBean);

        /*upgrading*/
        boolean moveUser = upgrade && !mtconverter.doesCurrentUserHaveRole(user, "ROLE_SUPERUSER")
                                        && !mtconverter.doesCurrentUserHaveRole(user, "ROLE_ANONYMOUS")
                                        && !mtconverter.doesCurrentUserHaveRole(user, "ROLE_ETL_ADMIN");
        // Users holding the superuser, anonymous or ETL admin role are not moved and keep their
        // original tenant.
        if (moveUser){
            userBean.setTenantId(prependOrg);
            user.setTenantId(prependOrg);
        }

        // An empty tenant id is treated like null, so no tenant is mentioned in the messages.
        String tenantMessage = ((user.getTenantId() == null || user.getTenantId().equals("")) ? "" : " of tenant " + user.getTenantId());

        // After the access check, a missing user is created, and an existing one is updated in
        // update mode or, with update-core-users, when it is a core user; otherwise it is skipped.
        if (tenantImportMergeUtil.isAccessDeniedTenantId(user.getTenantId(), getContextAttributes())) {
            commandOut.warn("User " + user.getUsername()  + tenantMessage + " is skipping, organization was not created");
        } else if (!alreadyExists(user)) {

            Boolean canImportUser = true;
            if (canImportUser) {
                saveUser(user);
                saveProfileAttributes(getConfiguration().getAttributeService(), user, userBean.getAttributes());
                commandOut.info("Created user " + user.getUsername() + tenantMessage);
            }
        } else if (isUpdate() || (isUpdateCoreUsers() && isCoreUser(user))) {
            // The user is updated under its qualified name, the same key alreadyExists used to
            // find it.
            String userQName = getMultiTenancyConfiguration().makeQualifiedName(user.getTenantId(), user.getUsername());
            updateUser(userQName, user);
            saveProfileAttributes(getConfiguration().getAttributeService(), user, userBean.getAttributes());
            commandOut.info("Updated user " + user.getUsername() + tenantMessage);
        } else {
            commandOut.warn("User " + user.getUsername() + tenantMessage + " already exists, skipping.");
        }
    }


    /**
     * with upgrade there are names that should not be tenant qualified
     * @param roleName
     * @return true if the role should not be tenent qualified on import
     */
    private boolean isRoleRoot(String roleName){
        return mtconverter.getRootRoles().contains(roleName);
    }

    /**
     * Example: jasperadmin in organization_1 is a core user, jasperadmin in organization_2 is not,
     * and superuser counts only with a null or empty tenant id.
     */
    protected boolean isCoreUser(User user) {
        if (user.getUsername().equals("jasperadmin") && "organization_1".equals(user.getTenantId())) {
            return true;
        }
        if (user.getUsername().equals("superuser") && (user.getTenantId() == null || user.getTenantId().equals(""))) {
            return true;
        }
        return false;
    }

    protected boolean alreadyExists(User user) {
        String userQName = getMultiTenancyConfiguration().makeQualifiedName(user.getTenantId(), user.getUsername());
        return getConfiguration().getAuthorityService().getUser(executionContext, userQName) != null;
    }

    @Override
    public void setConfiguration(AuthorityModuleConfiguration configuration) {
        if (configuration != null && !(configuration instanceof MultiTenancyAuthorityModuleConfiguration)) {
            throw new IllegalArgumentException("A " + MultiTenancyAuthorityModuleConfiguration.class.getName()
                    + " instance is required");
        }
        super.setConfiguration(configuration);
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

}
