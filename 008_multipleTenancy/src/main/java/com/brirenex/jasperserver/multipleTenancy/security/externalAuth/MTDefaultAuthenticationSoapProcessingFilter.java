/*
 * Splits a tenant-qualified login name from a SOAP request into the bare user name and the tenant
 * id. The bare name becomes the principal through obtainUsername, and setDetails attaches the
 * tenant id to the authentication token. Both methods parse through multiTenancyConfiguration, so
 * it must be set before any request arrives.
 */
package com.brirenex.jasperserver.multipleTenancy.security.externalAuth;

import com.brirenex.jasperserver.api.security.externalAuth.DefaultAuthenticationSoapProcessingFilter;
import com.brirenex.jasperserver.multipleTenancy.MTRestAuthenticationDetails;
import com.brirenex.jasperserver.multipleTenancy.MTWebAuthenticationDetails;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

public class MTDefaultAuthenticationSoapProcessingFilter extends DefaultAuthenticationSoapProcessingFilter {

    @Resource
    private MultiTenancyConfiguration multiTenancyConfiguration;

    @Override
    protected String obtainUsername(HttpServletRequest request) {
        String qualifiedUserName = super.obtainUsername(request);
        TenantQualifiedName tqn = multiTenancyConfiguration.parseQualifiedName(qualifiedUserName);
        // Only the name part is returned, so the tenant id has to be carried separately in the
        // token details.
        return tqn.getName();
    }

    /**
     * Stores the tenant id parsed from the qualified user name in the authentication details.
     * @param request
     * @param authRequest
     */
    protected void setDetails(HttpServletRequest request, UsernamePasswordAuthenticationToken authRequest){
        // Calls the parent method on purpose, because the override above strips the tenant id and
        // parsing its result would lose it.
        String qualifiedUserName = super.obtainUsername(request);
        TenantQualifiedName tqn = multiTenancyConfiguration.parseQualifiedName(qualifiedUserName);
        MTWebAuthenticationDetails webAuthenticationDetails = new MTRestAuthenticationDetails(request);
        webAuthenticationDetails.setTenantId(tqn.getTenantId());
        authRequest.setDetails(webAuthenticationDetails);
    }

    public MultiTenancyConfiguration getMultiTenancyConfiguration() {
        return multiTenancyConfiguration;
    }

    public void setMultiTenancyConfiguration(
            MultiTenancyConfiguration multiTenancyConfiguration) {
        this.multiTenancyConfiguration = multiTenancyConfiguration;
    }
}
