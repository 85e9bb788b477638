package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;
import com.brirenex.jasperserver.multipleTenancy.TenantQualifiedName;

/**
 * Interface for providing tenancy-aware contexts.
 */
public interface MultiTenancySecurityContextProvider extends SecurityContextProvider
{
    /**
     * Return the context associated tenant id
     *
     * @return the tenant id
     */
    String getContextTenantId();

    /**
     * Return the context associated username in a qualified format
     *
     * @return the qualified context username
     */
    TenantQualifiedName getQualifiedContextUsername();
}
