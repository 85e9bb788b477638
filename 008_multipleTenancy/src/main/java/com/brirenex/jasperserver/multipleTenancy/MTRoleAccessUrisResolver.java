/*
 * Adapts role-based URI access checks to tenants. Paths are converted to internal repository form
 * by the injected transformer, and a role grants access only when both its name and its tenant
 * match those of the configured entry.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.war.common.RoleAccessUris;
import com.brirenex.jasperserver.war.common.RoleAccessUrisResolver;

import java.util.Set;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;

public class MTRoleAccessUrisResolver extends RoleAccessUrisResolver {

	private MultiTenancyPathTransformer transformer;
	
	public void setTransformer(MultiTenancyPathTransformer transformer) {
		this.transformer = transformer;
	}

	@Override
	public String getAbsoluteUri(String path) {
		return transformer.getTransformation(TransformationDirection.TO_INTERNAL).transformPath(path);
	}

	@Override
	protected boolean hasRole(RoleAccessUris roleAccessUris) {
        // Expects an authenticated principal that is a User; the roles come from the principal
        // itself.
        Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
        Set<Role> roles = ((User)existingAuth.getPrincipal()).getRoles();
        for (Role role: roles) {
            // Tenant IDs match when both are null or when they are equal; for example, ROLE_ADMIN
            // with a null tenant does not match an entry for ROLE_ADMIN in tenant org1.
            if (role.getRoleName().equals(roleAccessUris.getRoleName())
                    && ((role.getTenantId() == null && roleAccessUris.getTenantId() == null)
                    || ((role.getTenantId() != null) && role.getTenantId().equals(roleAccessUris.getTenantId()))) ) {
                return true;
            }
        }
        return false;
	}

}
