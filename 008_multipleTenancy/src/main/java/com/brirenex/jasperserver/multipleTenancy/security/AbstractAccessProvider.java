/*
 * Base for access providers in the multi-tenancy module. It holds the tenant security provider
 * that subclasses query and a resolver that turns an Authentication into a tenant-qualified user
 * name. Helpers test whether a security configuration contains a given attribute.
 */
package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;

import java.util.Iterator;

import org.springframework.security.Authentication;
import org.springframework.security.ConfigAttribute;
import org.springframework.security.ConfigAttributeDefinition;

public abstract class AbstractAccessProvider {

    protected TenantSecurityProvider securityProvider;
    /**
     * Defaults to the principal-based resolver, so subclasses work without injection; the setter
     * can replace it.
     */
    protected MultiTenancyAuthenticationResolver authenticationResolver = new DefaultMultiTenancyAuthenticationResolver();

    public MultiTenancyAuthenticationResolver getAuthenticationResolver() {
        return authenticationResolver;
    }

    public void setAuthenticationResolver(MultiTenancyAuthenticationResolver userResolver) {
        this.authenticationResolver = userResolver;
    }

    public TenantSecurityProvider getSecurityProvider() {
        return securityProvider;
    }

    public void setSecurityProvider(TenantSecurityProvider securityProvider) {
        this.securityProvider = securityProvider;
    }
    public AbstractAccessProvider(){}

    /**
     * Exact, case-sensitive comparison; configAttribute is the receiver, so it must not be null.
     */
    protected boolean matches(ConfigAttribute attribute, String configAttribute){
        return configAttribute.equals(attribute.getAttribute());
    }

    /**
     * Checks the definition's attributes in turn and returns true at the first match, false if
     * none match.
     */
    protected boolean hasConfingAttribute(ConfigAttributeDefinition config, String configAttribute){
        Iterator it = config.getConfigAttributes().iterator();
        while(it.hasNext()){
            ConfigAttribute attribute = (ConfigAttribute) it.next();
            if(matches(attribute,configAttribute)) return true;
        }
        return false;
    }

    protected TenantQualifiedName getAuthenticationUsername(Authentication authentication){
        return authenticationResolver.getQualifiedUsername(authentication);
    }
}
