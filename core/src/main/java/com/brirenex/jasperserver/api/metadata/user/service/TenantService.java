/*
 * Declares the organization store: create, read, update and delete by id or Tenant object, listing
 * of direct and nested sub-organizations, counts, unique id and alias suggestions, and theme and
 * delimiter settings. Most methods take an ExecutionContext first; the delimiter getter and
 * setter, the two getUnique methods and getSubTenantsCountMap do not.
 */
package com.brirenex.jasperserver.api.metadata.user.service;

import java.util.List;
import java.util.Map;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;

/**
 * Keeps the organizations (tenants). The root organization has no parent.
 */
public interface TenantService {

    void putTenant(ExecutionContext context, Tenant aTenant);

    Tenant getTenant(ExecutionContext context, String tenantId);

    /**
     * Overloaded: one form takes the parent Tenant, the other only the parent's id.
     */
    List getSubTenantList(ExecutionContext context, Tenant parentTenant);

    List getSubTenantList(ExecutionContext context, String parentTenantId);

    void deleteTenant(ExecutionContext context, String tenantId);

    void updateTenant(ExecutionContext context, Tenant aTenant);

    List getAllSubTenantList(ExecutionContext context, String parentTenantId);

    int getNumberOfTenants(ExecutionContext context);

    Tenant getDefaultTenant(ExecutionContext context);

    Tenant getTenantBasedOnTenantUri(ExecutionContext context, String tenantUri);

    Tenant getTenantBasedOnRepositoryUri(ExecutionContext context, String uri);

    String getUserOrgIdDelimiter();

    void setUserOrgIdDelimiter(String userOrgIdDelimiter);

    boolean isMultiTenantEnvironment(ExecutionContext context);

    String getUniqueTenantId(String proposedTenantId);

    String getUniqueTenantAlias(String proposedTenantAlias);

    int getNumberOfUsers(ExecutionContext context, String tenantId);

    int getNumberOfRoles(ExecutionContext context, String tenantId);

    int getSubTenantsCount(ExecutionContext context, String parentTenantId, String searchQuery);

    /**
     * Paged by startOffset and maxNumberOfRecords, and takes the same parent id and search text as
     * getSubTenantsCount.
     */
    List<Tenant> getSubTenants(ExecutionContext context, String parentTenantId, String searchQuery,
            int startOffset, int maxNumberOfRecords);

    /**
     * Takes a list of tenant ids and returns a map keyed by those ids with an Integer each,
     * without an execution context.
     */
    Map<String, Integer> getSubTenantsCountMap(List<String> tenantIds);

    List<String> getAllSubTenantIdList(ExecutionContext context, String parentTenantId);

    void setTenantActiveTheme(ExecutionContext context, String tenantId, String themeName);
}
