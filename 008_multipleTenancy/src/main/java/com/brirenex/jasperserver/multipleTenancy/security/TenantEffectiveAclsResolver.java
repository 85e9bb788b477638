package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.Authentication;
import org.springframework.security.acl.AclEntry;
import org.springframework.security.acl.basic.EffectiveAclsResolver;
import org.springframework.security.acl.basic.GrantedAuthorityEffectiveAclsResolver;

/**
 * Tenant aware EffectiveAclsResolver that filters out ACLs from not visible tenants.
 */
public class TenantEffectiveAclsResolver implements EffectiveAclsResolver
{
    private EffectiveAclsResolver baseResolver = new GrantedAuthorityEffectiveAclsResolver();
    private TenantSecurityProvider securityProvider;
    private MultiTenancyAuthenticationResolver authenticationResolver = new DefaultMultiTenancyAuthenticationResolver();

    /**
     * Get the authentication resolver
     * @return the authentication resolver
     */
    public MultiTenancyAuthenticationResolver getAuthenticationResolver()
    {
        return authenticationResolver;
    }

    /**
     * Set the custom authentication resolver
     * @param authenticationResolver
     */
    public void setAuthenticationResolver(MultiTenancyAuthenticationResolver authenticationResolver)
    {
        this.authenticationResolver = authenticationResolver;
    }

    /**
     * Return the tenant security provider used by this resolver
     * @return the tenant security provider
     */
    public TenantSecurityProvider getSecurityProvider()
    {
        return securityProvider;
    }

    /**
     * Set tenant security provider used by this resolver
     * @param securityProvider
     */
    public void setSecurityProvider(TenantSecurityProvider securityProvider)
    {
        this.securityProvider = securityProvider;
    }

    /**
     * Return effective ACL resolver used for resolving the ACLs by user and granted authorities
     * @return the resolver
     */
    public EffectiveAclsResolver getBaseResolver()
    {
        return baseResolver;
    }

    /**
     * Set the resolver used for resolving the ACLs by user and granted authorities
     * @param baseResolver
     */
    public void setBaseResolver(EffectiveAclsResolver baseResolver)
    {
        this.baseResolver = baseResolver;
    }

    /**
     * Filters the base resolver's ACLs by tenant. Entries from tenants the user cannot see are
     * dropped, and entries without a tenant are kept.
     */
    public AclEntry[] resolveEffectiveAcls(AclEntry[] allAcls, Authentication filteredBy)
    {
        AclEntry[] acls = baseResolver.resolveEffectiveAcls(allAcls, filteredBy);
        // Null or empty results are returned unchanged, so the authentication is not resolved.
        if (acls == null || acls.length == 0) // nothing to filter
            return acls;
        TenantQualifiedName contextUserQName = authenticationResolver.getQualifiedUsername(filteredBy);
        List filtered = new ArrayList();
        for (int i = 0; i < acls.length; i++) {
            AclEntry aclEntry = acls[i];
            if (aclEntry instanceof TenantQualified) {
                String aclTenant = ((TenantQualified) aclEntry).getTenantId();
                if (securityProvider.isTenantVisible(aclTenant, contextUserQName))
                    filtered.add(aclEntry);
            } else { // no tenant qualified
                filtered.add(aclEntry);
            }
        }
        AclEntry[] tenantFilteredAcls;
        // Returns null rather than an empty array when every entry is filtered out, the same as
        // "no ACLs" from the base resolver.
        if (filtered.isEmpty()) {
            tenantFilteredAcls = null;
        } else if (filtered.size() == acls.length) {
            tenantFilteredAcls = acls;
        } else {
            tenantFilteredAcls = (AclEntry[]) filtered.toArray(new AclEntry[filtered.size()]);
        }
        return tenantFilteredAcls;
    }
}
