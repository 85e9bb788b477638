/*
 * Imports repository resources and resolves users and roles by tenant-qualified names. In upgrade
 * mode it moves the import under one organization. init resolves the organization, creates it when
 * its folder is missing and prefixes prependPath with /organizations/<org>. During the import,
 * folders on the converter's skip list are left out, and non-root roles and user permission
 * recipients are moved to that organization. After process, an imported /public folder is moved to
 * public_IMPORTED. init must run first because it sets upgrade and newOrg.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.api.metadata.common.domain.InternalURI;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.export.modules.ImporterModuleContext;
import com.brirenex.jasperserver.export.modules.common.TenantQualifiedName;
import com.brirenex.jasperserver.export.modules.repository.ResourceImporter;
import com.brirenex.jasperserver.export.modules.repository.beans.RepositoryObjectPermissionBean;
import com.brirenex.jasperserver.export.util.PathUtils;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;

import java.util.List;

public class MultiTenancyResourceImporter extends ResourceImporter {
    private MultiTenancyConfiguration multiTenancyConfiguration;
    private boolean upgrade;
    private MTConverter mtconverter;
    /**
     * Target tenant id in upgrade mode; it is left null when upgrade is false.
     */
    private String newOrg;
        public void setMtconverter(MTConverter mtconverter) {
            this.mtconverter = mtconverter;
        }    
	
	/**
	 * The tenant is changed on the passed name object itself, so the caller's name also ends up in
	 * the new organization.
	 */
	protected Role loadRole(TenantQualifiedName roleName) {
        // map non-root roles to the target organization
		if (upgrade && !mtconverter.getRootRoles().contains(roleName.getName()))
                   roleName.setTenantId(newOrg);
		String roleQName = multiTenancyConfiguration.makeQualifiedName(roleName.getTenantId(), roleName.getName());
		return getConfiguration().getAuthorityService().getRole(executionContext, roleQName);
	}

        protected User loadUser(TenantQualifiedName username) {
		// The user is looked up with whatever tenant the name already holds; setPermissions moves
		// user recipients to the organization before they reach here.
		String userQName = multiTenancyConfiguration.makeQualifiedName(username.getTenantId(), username.getName());
		return getConfiguration().getAuthorityService().getUser(executionContext, userQName);
	}        
	
        public void setMultiTenancyConfiguration(MultiTenancyConfiguration multiTenancyConfiguration) {
            this.multiTenancyConfiguration = multiTenancyConfiguration;
	}

        @Override
        public void init(ImporterModuleContext moduleContext) {
            super.init(moduleContext);
            upgrade = isUpgrade();
            if (upgrade) {
                mtconverter.checkImportParameters(params);
                newOrg = params.hasParameter(mtconverter.ORG_ARG) ? params.getParameterValue(mtconverter.ORG_ARG) : mtconverter.MT_MY_ORG_DIR;
// create required organization
                if (repository.getFolder(executionContext, "/organizations"+'/'+newOrg) == null) {
                    String orgName = params.hasParameter(mtconverter.ORG_LABEL_ARG) ? params.getParameterValue(mtconverter.ORG_LABEL_ARG)  : params.getParameterValue(mtconverter.ORG_ARG);
                    mtconverter.createDefaultOrganization(newOrg, orgName);
                }
                prependPath  = PathUtils.concatPaths("/organizations"+'/'+newOrg, prependPath);
              }
        }
     
        @Override
        protected void importFolder(String uri, boolean detailsRequired) {
            // URIs are matched exactly against the converter's skip list, and a matching folder is
            // not imported by this method.
            if (upgrade && mtconverter.getSkipFolders().contains(uri)) return;
            super.importFolder(uri, detailsRequired);
        }
        
        // After import, move the imported public folder of the target organization
        // into a separate public_IMPORTED folder
        @Override
        public List<String> process() {
            List<String> messages = super.process();
            if (upgrade) {
                // These are the organization's public folder and the folder it is moved to.
                String publicUri = "/organizations" + '/' + newOrg + '/' + "public";
                String newPublicUri = "/organizations" + '/' + newOrg + '/' + "public_IMPORTED";
                // The move happens only when the base importer recorded "/public" among its
                // imported URIs.
                if (super.importedURIs.contains("/public")) {
                    // The destination is created when missing so that moveFolder has an existing
                    // target.
                    if (!repository.folderExists(executionContext, newPublicUri))
                        repository.saveFolder(executionContext, createFolder(newPublicUri));
                    repository.moveFolder(executionContext, publicUri, newPublicUri);
                }
            }
            return messages;
        }
        
        protected void setPermissions(InternalURI object, RepositoryObjectPermissionBean[] permissions, boolean checkExisting) {
            // A null array sets nothing; otherwise each bean is handled in array order.
            if (permissions != null) {
                    for (int i = 0; i < permissions.length; i++) {
                            RepositoryObjectPermissionBean permissionBean = permissions[i];
                            // In upgrade mode user recipients are moved to the target organization;
                            // role recipients go through loadRole instead.
                            if (upgrade && permissionBean.getRecipient().getRecipientType().equals("user"))
                                permissionBean.getRecipient().setTenantId(newOrg);
                            // Each bean is passed on with its recipient tenant already changed in
                            // place when it is a user in upgrade mode.
                            setPermission(object, permissionBean, checkExisting);
                    }
            }
	}
}
