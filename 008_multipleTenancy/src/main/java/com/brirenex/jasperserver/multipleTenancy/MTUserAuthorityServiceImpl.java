/*
 * Extends the user authority service with organization handling. Each lookup, count, move and
 * deletion first passes the organization id through normalizeTenant, which turns null, empty and
 * the configured root id into null, so root users and roles are stored without an organization.
 * Qualified names are split by the configuration, and organization aliases are resolved by
 * scanning the root's sub-organizations. The configuration must be set before any of this runs,
 * because normalizeTenant reads the root id from it.
 */
package com.brirenex.jasperserver.multipleTenancy;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.api.metadata.user.service.impl.PasswordExpirationProcessingFilter;
import com.brirenex.jasperserver.api.metadata.user.service.impl.UserAuthorityServiceImpl;

import org.springframework.security.userdetails.UserDetails;

/**
 * The users and roles of all organizations. Names given alone are qualified names
 * ("name|organization"); the root organization's users and roles have no organization.
 */
public class MTUserAuthorityServiceImpl extends UserAuthorityServiceImpl implements MTUserAuthorityService {

    private MultiTenancyConfiguration configuration;
    private TenantService tenantService;
    private MTExternalUserProcessor externalUserProcessor;

    public void setConfiguration(MultiTenancyConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public void setExternalUserProcessor(MTExternalUserProcessor externalUserProcessor) {
        this.externalUserProcessor = externalUserProcessor;
    }

    /**
     * The configured processor places an externally authenticated user and its roles in their
     * organizations.
     */
    protected void processExternalUser(UserDetails userDetails, User user, Set<Role> roles) throws Exception {
        // The processor is optional. Normalization runs after it either way, so any organization
        // ids it assigns are normalized as well.
        if (externalUserProcessor != null) {
            externalUserProcessor.processExternalUser(this, userDetails, user, roles);
        }
        user.setTenantId(normalizeTenant(user.getTenantId()));
        for (Role role : roles) {
            role.setTenantId(normalizeTenant(role.getTenantId()));
        }
    }

    protected String normalizeTenant(String tenantId) {
        // null, the empty string and the root id all give null; any other id, for example a
        // sub-organization's, is returned unchanged.
        return tenantId == null || tenantId.length() == 0 || tenantId.equals(configuration.getRootTenantId()) ? null : tenantId;
    }

    /** The root's id stands for the root's own users and roles, which have no organization. */
    public int getTenantUsersCount(ExecutionContext context, Set tenantIds, String text) {
        // Without normalizing, counting by the root id would match none of the root users, because
        // they are stored with no organization.
        return super.getTenantUsersCount(context, normalizeTenants(tenantIds), text);
    }

    public int getTenantRolesCount(ExecutionContext context, Set tenantIds, String text) {
        return super.getTenantRolesCount(context, normalizeTenants(tenantIds), text);
    }

    private Set normalizeTenants(Set tenantIds) {
        // A null set is passed on as null. Otherwise the ids are mapped into a new set, so the
        // root id and null collapse into one null entry: {root, org1, null} becomes {null, org1}.
        if (tenantIds == null) {
            return null;
        }
        Set normalized = new HashSet();
        for (Object tenantId : tenantIds) {
            normalized.add(normalizeTenant((String) tenantId));
        }
        return normalized;
    }

    public User getUser(ExecutionContext context, String qualifiedName) {
        TenantQualifiedName name = configuration.parseQualifiedName(qualifiedName);
        // Delegates to the three-argument lookup, so the organization parsed from the name is
        // normalized too.
        return getUser(context, name.getName(), name.getTenantId());
    }

    public Role getRole(ExecutionContext context, String qualifiedName) {
        TenantQualifiedName name = configuration.parseQualifiedName(qualifiedName);
        return getRole(context, name.getName(), name.getTenantId());
    }

    public User getUser(ExecutionContext context, String username, String tenantId) {
        // Both lookups normalize first, so passing the root id or an empty id finds root users and
        // roles.
        return findUser(username, normalizeTenant(tenantId));
    }

    public Role getRole(ExecutionContext context, String roleName, String tenantId) {
        return findRole(roleName, normalizeTenant(tenantId));
    }

    public Role getTenantRole(String roleName, String tenantId) {
        return getRole(null, roleName, tenantId);
    }

    public boolean userExists(String username, String tenantId) {
        return getUser(null, username, tenantId) != null;
    }

    public synchronized void updateTenantForUser(User user, String tenantId) {
        // The user is removed under its old name and organization before the organization changes,
        // because the next line overwrites that value. synchronized keeps the remove and put of
        // one move from interleaving with another move.
        removeUser(user.getUsername(), user.getTenantId());
        user.setTenantId(normalizeTenant(tenantId));
        putUser(null, user);
    }

    public User getUserByUsernameAndTenantAlias(ExecutionContext context, String username, String organizationAlias) {
        // A null or empty alias means the root organization.
        if (organizationAlias == null || organizationAlias.length() == 0) {
            return getUser(context, username, null);
        }
        // The first sub-organization of the root whose alias equals the given alias decides. No
        // match gives null, not a root user.
        for (Iterator it = tenantService.getAllSubTenantList(context, configuration.getRootTenantId()).iterator(); it.hasNext();) {
            Tenant tenant = (Tenant) it.next();
            if (organizationAlias.equals(tenant.getAlias())) {
                return getUser(context, username, tenant.getId());
            }
        }
        return null;
    }

    public boolean isPasswordExpired(ExecutionContext context, String name, String tenantID, int nDays) {
        // The user is looked up with the normalized organization, and the age check is left to the
        // filter; a missing user is passed on as null.
        return PasswordExpirationProcessingFilter.isPasswordExpired(getUser(context, name, tenantID), nDays);
    }

    public void resetPasswordExpiration(ExecutionContext context, String username, String tenantId) {
        User user = getUser(context, username, tenantId);
        // Only UserImpl instances get their last password change set to now, which restarts the
        // count that isPasswordExpired uses. Other User types and missing users are left as they
        // are.
        if (user instanceof UserImpl) {
            ((UserImpl) user).setPreviousPasswordChangeTime(new Date());
        }
    }

    public void deleteUser(ExecutionContext context, String username, String tenantId) {
        // Deletion normalizes the same way lookups do, so the root id removes a user that has no
        // organization.
        removeUser(username, normalizeTenant(tenantId));
    }

    public void deleteRole(ExecutionContext executionContext, String roleName, String tenantId) {
        removeRole(roleName, normalizeTenant(tenantId));
    }
}
