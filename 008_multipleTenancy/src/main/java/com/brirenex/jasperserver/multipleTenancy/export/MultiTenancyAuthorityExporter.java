/*
 * Exports users and roles so that each carries its tenant. Each user or role bean is serialized
 * into a subdirectory of the users or roles directory named by its tenant id. The index element
 * written for it gets a tenant attribute whenever the tenant id is not null. Names are qualified
 * through the multi-tenancy configuration, which is reached by casting the module configuration.
 * setConfiguration rejects any other configuration type so that cast holds.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.export.modules.auth.AuthorityExporter;
import com.brirenex.jasperserver.export.modules.auth.AuthorityModuleConfiguration;
import com.brirenex.jasperserver.export.modules.auth.beans.RoleBean;
import com.brirenex.jasperserver.export.modules.auth.beans.UserBean;
import com.brirenex.jasperserver.export.util.PathUtils;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;

import org.dom4j.Element;

public class MultiTenancyAuthorityExporter extends AuthorityExporter {
	
	/**
	 * The user is registered under the name built by makeQualifiedName from tenant id and
	 * username, not the bare username, so the registered name carries the tenant.
	 */
	protected void addUser(User user) {
		String userQName = getMultiTenancyConfiguration().makeQualifiedName(user.getTenantId(), user.getUsername());
		addUser(userQName);
	}
	
	protected void export(User user) {
		commandOut.info("Exporting user " + user.getUsername() + (user.getTenantId() == null ? "" : " of tenant " + user.getTenantId()));		
		UserBean userBean = new UserBean();
		userBean.copyFrom(user);	
		// The tenant id becomes a subdirectory of the users directory, and mkdir runs before
		// serialize so the directory exists when the bean file is written there.
		String outputDir = PathUtils.concatPaths(getConfiguration().getUsersDirName(),
				user.getTenantId());
		mkdir(outputDir);		
		serialize(userBean, outputDir, getUserFile(user), 
				getConfiguration().getSerializer());
		// This resolves to the override below, so the user's index entry gets the tenant attribute
		// on top of what the base class writes.
		addIndexElement(user);
	}

	@Override
	protected Element addIndexElement(User user) {
		Element userElement = super.addIndexElement(user);
		setTenantAttribute(userElement, user.getTenantId());
		return userElement;
	}
	
	/**
	 * The attribute is added only for a non-null tenant id, under the name from the module
	 * configuration; the importer reads it back with attributeValue to find the tenant
	 * subdirectory.
	 */
	protected void setTenantAttribute(Element element, String tenantId) {
		if (tenantId != null) {
			String attributeName = getMultiTenancyAuthorityModuleConfiguration()
					.getTenantIdAttributeName();
			element.addAttribute(attributeName, tenantId);
		}		
	}

	protected void exportRole(Role role) {
		commandOut.info("Exporting role " + role.getRoleName() + (role.getTenantId() == null ? "" : " of tenant " + role.getTenantId()));		
		RoleBean roleBean = new RoleBean();
		roleBean.copyFrom(role);
		// Roles follow the same layout as users: a tenant subdirectory under the roles directory,
		// created before the bean is serialized into it.
		String outputDir = PathUtils.concatPaths(getConfiguration().getRolesDirName(),
				role.getTenantId());
		mkdir(outputDir);
		serialize(roleBean, outputDir, getRoleFile(role), 
				getConfiguration().getSerializer());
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
		if (configuration != null && !(configuration instanceof MultiTenancyAuthorityModuleConfiguration)) {
			throw new IllegalArgumentException("A " + MultiTenancyAuthorityModuleConfiguration.class.getName() + " instance is required");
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
	
	/**
	 * The role name is qualified with the role's tenant id through the multi-tenancy
	 * configuration, as user names are in addUser.
	 */
	protected String getName(Role role) {
		return getMultiTenancyConfiguration().makeQualifiedName(role.getTenantId(), role.getRoleName());
	}
	
}
