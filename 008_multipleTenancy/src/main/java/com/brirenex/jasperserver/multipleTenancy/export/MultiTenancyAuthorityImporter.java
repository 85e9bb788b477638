/*
 * Imports users and roles into a multi-tenant server, reading each bean from the tenant
 * subdirectory named by its index element's tenant attribute. In upgrade mode, init picks a target
 * organization (the org argument or the converter's default) and creates it when the tenant
 * service has no such tenant. It keeps that organization in prependOrg. processRole and
 * processUser then move non-root roles, role references and most users into it before checking
 * whether they already exist. init must run before the process methods because it sets upgrade and
 * prependOrg.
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
	/**
	 * Set through setMtconverter; init dereferences it whenever upgrade is true, so it must be set
	 * before an upgrade import runs.
	 */
	private MTConverter mtconverter;
	private boolean upgrade;
        /**
         * Target tenant id used in upgrade mode; it is left null when upgrade is false.
         */
        private String prependOrg;
        
	@Override
	public void init(ImporterModuleContext moduleContext) {
		super.init(moduleContext);
                upgrade = isUpgrade();
                if (upgrade) {
                    mtconverter.checkImportParameters(params);
                    // With no org argument, the converter's default directory name is used as the
                    // tenant id.
                    prependOrg = params.hasParameter(mtconverter.ORG_ARG) ? params.getParameterValue(mtconverter.ORG_ARG) : mtconverter.MT_MY_ORG_DIR;
// create required organization
                    if (mtconverter.getTenantService().getTenant(executionContext, prependOrg) == null) {
                        // The organization label prefers the label argument and otherwise reuses
                        // the org argument value.
                        String orgName = params.hasParameter(mtconverter.ORG_LABEL_ARG) ? params.getParameterValue(mtconverter.ORG_LABEL_ARG)  : params.getParameterValue(mtconverter.ORG_ARG);
                        mtconverter.createDefaultOrganization(prependOrg, orgName);
                    }
                }
        }
        
	
	protected void processRole(Element roleElement) {
		String roleName = roleElement.getText();
		String tenant = roleElement.attributeValue(
				getMultiTenancyAuthorityModuleConfiguration()
						.getTenantIdAttributeName());
		// The tenant attribute names the subdirectory the exporter wrote the role bean into.
		String tenantPath = PathUtils.concatPaths(getConfiguration()
				.getRolesDirName(), tenant);
		String file = getRoleFile(roleName);
		RoleBean roleBean = (RoleBean) deserialize(tenantPath, file,
				getConfiguration().getSerializer());
                Role role = createRole(roleBean);
                // Root roles keep their tenant. Both bean and role are changed because the role
                // was already built from the bean, alreadyExists reads the bean and saveRole uses
                // the role.
                if (!isRoleRoot(roleName) && upgrade) {
				roleBean.setTenantId(prependOrg);
                        role.setTenantId(prependOrg);
                }

		// An existing role is never overwritten; it is only reported and skipped.
		if (alreadyExists(roleBean) == false) {
			saveRole(role);
			commandOut
					.info("Created role "
							+ role.getRoleName()
							+ (roleBean.getTenantId() == null ? ""
									: (" of tenant " + roleBean.getTenantId())));
		} else {
			commandOut
					.warn("Role "
							+ roleBean.getRoleName()
							+ (roleBean.getTenantId() == null ? ""
									: (" of tenant " + roleBean.getTenantId()))
							+ " already exists, skipping.");
		}
	}

	protected boolean alreadyExists(RoleBean roleBean) {
            // The lookup uses the same qualified-name form as the exporter, so a moved role is
            // checked in its new tenant.
            String roleQName = getMultiTenancyConfiguration().makeQualifiedName(roleBean.getTenantId(), roleBean.getRoleName());
            return getConfiguration().getAuthorityService().getRole(executionContext, roleQName) != null;
        }

            LicenseManager licenseManager = LicenseManager.getInstance();
	protected void processUser(Element userElement) {
		String username = userElement.getText();
		String tenant = userElement.attributeValue(
				getMultiTenancyAuthorityModuleConfiguration()
						.getTenantIdAttributeName());
		String tenantPath = PathUtils.concatPaths(getConfiguration()
				.getUsersDirName(), tenant);
		String file = getUserFile(username);
		UserBean userBean = (UserBean) deserialize(tenantPath, file,
				getConfiguration().getSerializer());
                // re-assign user roles if not Root user
                if (upgrade && userBean.getRoleNames() != null) {
                        // Role references are rewritten in place before createUser, so the built
                        // user points at the moved roles, while root roles keep their original
                        // tenant.
                        for (int i = 0; i < userBean.getRoleNames().length; i++) {
                            TenantQualifiedName roleName = userBean.getRoleNames()[i];
                            if (!isRoleRoot(roleName.getName())) 
                                roleName.setTenantId(prependOrg);
                        }
                }
                User user = createUser(userBean);
                // move user to new Org if not Root
                boolean moveUserToOrg = upgrade && !mtconverter.doesCurrentUserHaveRole(user, "ROLE_SUPERUSER")
                            && !mtconverter.doesCurrentUserHaveRole(user, "ROLE_ANONYMOUS") && !mtconverter.doesCurrentUserHaveRole(user, "ROLE_ETL_ADMIN");
                
                // Users found by the converter to hold the superuser, anonymous or ETL admin role
                // stay in their original tenant, and all others move to prependOrg.
                if (moveUserToOrg) {
                        userBean.setTenantId(prependOrg);
                        user.setTenantId(prependOrg);
                }

                final Boolean canImportUser;
                canImportUser = true;
		// A null or empty tenant id gives an empty suffix in the log lines below.
		String tenantMessage = (user.getTenantId() == null || user.getTenantId().equals("")) ? "" : (" of tenant " + user.getTenantId());
		// There are three outcomes: a new user is created; an existing user is updated only when
		// update mode is on; otherwise the user is skipped with a warning.
		if (alreadyExists(userBean) == false) {
			if (canImportUser) {
				saveUser(user);
				saveUserAttributes(user, userBean.getAttributes());
				commandOut.info("Created user " + userBean.getUsername() + tenantMessage);
			}
		} else if (isUpdate()) {
			// The lookup name uses the tenant after any move, so the update targets the user in
			// the organization the import chose.
			String userQName = getMultiTenancyConfiguration().makeQualifiedName(userBean.getTenantId(), userBean.getUsername());
			updateUser(userQName, user);
			saveUserAttributes(user, userBean.getAttributes());
			commandOut.info("Updated user " + userBean.getUsername() + tenantMessage);
		} else {
			commandOut.warn("User " + userBean.getUsername() + tenantMessage
							+ " already exists, skipping.");
		}
	}

	protected boolean alreadyExists(UserBean userBean) {
		String userQName = getMultiTenancyConfiguration().makeQualifiedName(userBean.getTenantId(), userBean.getUsername());
		return getConfiguration().getAuthorityService().getUser(executionContext, userQName) != null;
	}

	@Override
	public void setConfiguration(AuthorityModuleConfiguration configuration) {
		if (configuration != null && !(configuration instanceof MultiTenancyAuthorityModuleConfiguration)) {
			throw new IllegalArgumentException("A " + MultiTenancyAuthorityModuleConfiguration.class.getName() + " instance is required");
		}
		super.setConfiguration(configuration);
	}
	
        /**
         * Membership is checked by plain role name against the converter's root role list,
         * whatever the tenant.
         */
        private boolean isRoleRoot(String roleName) {
            return mtconverter.getRootRoles().contains(roleName);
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

    public MTConverter getMtconverter() {
        return mtconverter;
    }

    public void setMtconverter(MTConverter mtconverter) {
        this.mtconverter = mtconverter;
    }
}
