/*
 * Applies tenancy rules over a tenant hierarchy: a context user sees a tenant when it is the
 * user's own tenant or lies below it, found by climbing parent links loaded from the tenant
 * service. Root users see everything, and the root tenant (null, empty or the configured root id)
 * is seen only by them. Root-tenant roles are visible to others only if listed as public. Write
 * and login checks reuse tenant visibility on the target's tenant.
 */
package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.collections.map.ReferenceMap;

/**
 * Default tenant security provider.
 */
public class StandardTenantSecurityProvider implements TenantSecurityProvider
{
    private TenantService tenantService;
    private MultiTenancyConfiguration multiTenancyConfiguration;
    /**
     * Maps tenant id to parent id with soft keys, so entries can be dropped under memory pressure;
     * a stored null parent reads back as a miss, so top-level tenants are fetched again each time.
     */
    private Map tenantParentCache = Collections.synchronizedMap(new ReferenceMap(ReferenceMap.SOFT,ReferenceMap.HARD));

    public MultiTenancyConfiguration getMultiTenancyConfiguration()
    {
        return multiTenancyConfiguration;
    }

    public void setMultiTenancyConfiguration(MultiTenancyConfiguration multiTenancyConfiguration)
    {
        this.multiTenancyConfiguration = multiTenancyConfiguration;
    }

    public TenantService getTenantService()
    {
        return tenantService;
    }

    public void setTenantService(TenantService tenantService)
    {
        this.tenantService = tenantService;
    }

    public boolean isTenantVisible(String tenantId, TenantQualifiedName contextUsername)
    {
        String contextUserTenant = normalizeRootTenant(contextUsername.getTenantId());
        if (contextUserTenant == null)
            return true;
        tenantId = normalizeRootTenant(tenantId);
        // A non-root user never sees the root tenant.
        if (tenantId == null)
            return false;
        // Example: a user in tenant A asking about C, whose parent is B, whose parent is A: the
        // walk goes C, B, A and returns true; for a tenant D directly under root it climbs to null
        // and returns false.
        return isAncestorTenant(contextUserTenant, tenantId);
    }

    public boolean isRoleVisible(Role role, TenantQualifiedName contextUsername)
    {
        String roleQName = multiTenancyConfiguration.makeQualifiedName(role.getTenantId(), role.getRoleName());
        return isRoleVisible(roleQName, contextUsername);
    }

    public boolean isRoleVisible(String roleName, TenantQualifiedName contextUsername)
    {
        String userTenant = normalizeRootTenant(contextUsername.getTenantId());
        if (userTenant == null)
            return true;
        TenantQualifiedName roleQName = multiTenancyConfiguration.parseQualifiedName(roleName);
        String roleTenant = normalizeRootTenant(roleQName.getTenantId());
        boolean visible;
        if (roleTenant == null) {
            // A root-tenant role is visible to tenant users only when its unqualified name is
            // among the configured public roles.
            visible = multiTenancyConfiguration.getPublicRoles().contains(roleQName.getName());
        } else {
            visible = isAncestorTenant(userTenant, roleTenant);
        }
        return visible;
    }

    protected boolean isAncestorTenant(String ancestorTenant, String childTenant) {
        String tenantId = childTenant;
        while (tenantId != null && !tenantId.equals(ancestorTenant))
            tenantId = getParentTenantId(tenantId);
        return tenantId != null;
    }

    protected String getParentTenantId(String tenantId) {
        String parentId = (String) tenantParentCache.get(tenantId);
        if (parentId == null) {
            // A miss loads the tenant from the tenant service; the raw parent id is cached and
            // normalized only on return.
            Tenant tenant = tenantService.getTenant(null, tenantId);
            parentId = tenant.getParentId();
            tenantParentCache.put(tenantId, parentId);
        }
        return normalizeRootTenant(parentId);
    }

    protected boolean isRootTenant(String tenantId) {
        return tenantId == null || tenantId.length() == 0 || multiTenancyConfiguration.getRootTenantId().equals(tenantId);
    }

    protected String normalizeRootTenant(String tenantId) {
        if (isRootTenant(tenantId))
            return null;
        return tenantId;
    }

    public boolean canLoginAs(String username, TenantQualifiedName contextUsername)
    {
        return isNameTenantVisible(username, contextUsername);
    }

    public boolean isUserVisible(User user, TenantQualifiedName contextUsername)
    {
        return isTenantVisible(user.getTenantId(), contextUsername);
    }

    public boolean isUserVisible(String username, TenantQualifiedName contextUsername)
    {
        return isNameTenantVisible(username, contextUsername);
    }

    /**
     * Unlike isRoleVisible, no public-role rule applies here, so a root-tenant role name is
     * writeable only by root users.
     */
    public boolean isRoleWriteable(String roleName, TenantQualifiedName contextUsername)
    {
        return isNameTenantVisible(roleName, contextUsername);
    }

    public boolean isRoleWriteable(Role role, TenantQualifiedName contextUsername)
    {
        return isTenantVisible(role.getTenantId(), contextUsername);
    }

    public boolean isUserWriteable(User user, TenantQualifiedName contextUsername)
    {
        return isTenantVisible(user.getTenantId(), contextUsername);
    }

    public boolean isUserWriteable(String username, TenantQualifiedName contextUsername)
    {
        return isNameTenantVisible(username, contextUsername);
    }

    protected boolean isNameTenantVisible(String qualifiedName, TenantQualifiedName contextUsername) {
        // Only the tenant part of the qualified name is checked, so name-based user, role and
        // login checks reduce to tenant visibility.
        String tenantId = multiTenancyConfiguration.parseQualifiedName(qualifiedName).getTenantId();
        return isTenantVisible(tenantId, contextUsername);
    }
}
