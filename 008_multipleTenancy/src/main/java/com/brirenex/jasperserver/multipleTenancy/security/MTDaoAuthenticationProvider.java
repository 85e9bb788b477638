package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;

import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.providers.dao.DaoAuthenticationProvider;

/**
 * Logs in the users of all organizations: a user name without an organization is qualified with
 * the organization the login's details carry (the login form's orgId, the organization of a
 * web-services user name).
 */
public class MTDaoAuthenticationProvider extends DaoAuthenticationProvider {

    private MultiTenancyConfiguration configuration;

    public void setConfiguration(MultiTenancyConfiguration configuration) {
        this.configuration = configuration;
    }

    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        Object details = authentication.getDetails();
        // Details of any other type carry no organization, so the name is passed on unchanged.
        String tenantId = details instanceof TenantQualified ? ((TenantQualified) details).getTenantId() : null;
        // A name that already contains the separator counts as qualified and is left alone, so an
        // organization written into the name wins over the one in the details. For example,
        // "jasperadmin" with organization_1 becomes the configuration's qualified form, as in
        // "jasperadmin|organization_1".
        if (tenantId != null && tenantId.length() > 0
                && authentication.getName().indexOf(configuration.getQualifiedNameSeparator()) < 0) {
            UsernamePasswordAuthenticationToken qualified = new UsernamePasswordAuthenticationToken(
                    configuration.makeQualifiedName(tenantId, authentication.getName()), authentication.getCredentials());
            // The replacement token would otherwise lose the details, including the organization
            // they carry.
            qualified.setDetails(details);
            authentication = qualified;
        }
        return super.authenticate(authentication);
    }
}
