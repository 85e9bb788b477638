/*
 * Extends the user authority service with operations that identify users and roles by name plus
 * tenant ID, covering lookup, existence checks, deletion, tenant reassignment and password expiry.
 * getUserByUsernameAndTenantAlias finds a user by an organization alias instead of an ID.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;

public interface MTUserAuthorityService extends UserAuthorityService {

    Role getTenantRole(String roleName, String tenantId);
    
    public void updateTenantForUser(User user, String tenantId); 
    
    public Role getRole(ExecutionContext context,
            String roleName, String tenantId);
    
    public User getUser(ExecutionContext context,
            String username, String tenantId);
    
    public User getUserByUsernameAndTenantAlias(ExecutionContext context,
            String username, String organizationAlias);

    public boolean userExists(String username, String tenantId);

    /**
     * Called by MTPasswordExpirationProcessingFilter and MTUserPreferencesFilter, which pass null
     * as the tenant ID when the principal is not TenantQualified or the authentication has no
     * details.
     */
    public boolean isPasswordExpired(ExecutionContext context, String name,
            String tenantID, int nDays);

    public void resetPasswordExpiration(ExecutionContext context,
            String username, String tenantId);

	public void deleteUser(ExecutionContext context, String username, String tenantId);

	void deleteRole(ExecutionContext executionContext, String roleName,
			String tenantId);
    
}
