/*
 * Contract for changing organizations: create and update take a Tenant and return one, and delete
 * and deleteAll remove tenants by id, all within an ExecutionContext.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;

import java.util.List;

public interface TenantManagerService {

    public Tenant create(ExecutionContext context, Tenant tenant);

    public Tenant update(ExecutionContext context, Tenant tenant);

    public void delete(ExecutionContext context, String tenantId);

    public void deleteAll(ExecutionContext context, List<String> tenantIdList);
}
