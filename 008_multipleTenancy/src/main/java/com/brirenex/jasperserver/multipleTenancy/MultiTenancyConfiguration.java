package com.brirenex.jasperserver.multipleTenancy;

import java.util.Set;

public interface MultiTenancyConfiguration {
    /**
     * @return configuration value for root organization ID
     */
    public String getRootTenantId();

    /**
     * MTRoleManagerServiceImpl uses qualified names to keep equal usernames of different tenants
     * apart.
     */
    public String makeQualifiedName(String tenantId, String username);

    public TenantQualifiedName parseQualifiedName(String qualifiedName);


    /**
     * Returns default set of public roles.
     */
    Set<String> getPublicRoles();

    String getQualifiedNameSeparator();
}
