/*
 * Places an externally authenticated user and the user's roles in a tenant. When the details are
 * MTUserDetails, it walks the supplied tenant path, creates any missing organizations from the top
 * down under "organizations", and assigns the user to the last one. Otherwise only a user with no
 * tenant id is handled. That user goes to the service's default tenant, or failing that to
 * defaultOrganizationIfNotDetected, or else gets a null tenant. A user that already has a tenant
 * id and no MTUserDetails is left unchanged.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.JasperServerAPI;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.war.common.JasperServerUtil;

import java.util.List;
import java.util.Set;

import org.springframework.security.userdetails.UserDetails;

@JasperServerAPI
public class DefaultExternalUserProcessor extends BaseAbstractExternalUserProcessor {
    
    /**
     * Consulted only when the service has no default tenant; a null or empty value counts as
     * unset.
     */
    private String defaultOrganizationIfNotDetected;
    
    public void processExternalUser(
            MTUserAuthorityService userAuthorityService, UserDetails userDetails, User user, Set<Role> roles) throws Exception{
       
        if(userDetails instanceof MTUserDetails){
            MTUserDetails mtUserDetails = (MTUserDetails)userDetails;
            List<MTUserDetails.TenantInfo> tenantList = mtUserDetails.getTenantPath();
            String tenantId = findOrCreateTenantHierarchy(tenantList, userAuthorityService);
            setTenantIdForUserAndRoles(user, roles, tenantId);
        }else if(user.getTenantId()==null){
	            //try to get default tenant
	            String tenantId = null;
	            final ExecutionContext executionContext = JasperServerUtil.getExecutionContext();
	            Tenant defaultTenant = (Tenant) getMultiTenancyService().executeCommand(new MultiTenancyService.Command()  {
	                public Object execute(MultiTenancyService.ServiceOperations service) {
	                    return service.getDefaultTenant(executionContext);
	                }});
	            if(defaultTenant!=null){
	                tenantId = defaultTenant.getId();
	            } else if (defaultOrganizationIfNotDetected != null && defaultOrganizationIfNotDetected.length() > 0) {
                    tenantId = defaultOrganizationIfNotDetected;
                }
	    
	            // tenantId may still be null here, and then the user and every unmapped role get a
	            // null tenant.
	            setTenantIdForUserAndRoles(user, roles, tenantId);
	    }
    }
    
    /**
     * checks to ensure the tenants exist and creates them if they don't
     * @return tenantId of last tenant in the full path
     */
    protected String findOrCreateTenantHierarchy(List<MTUserDetails.TenantInfo> tenantList, MTUserAuthorityService userAuthorityService){
        // A null or empty path returns null without any lookup.
        String parentTenantId = null;
        
        if(tenantList != null && !tenantList.isEmpty()){
            // The first level of the path is attached under "organizations".
            parentTenantId="organizations";
            for(MTUserDetails.TenantInfo tenantInfo : tenantList){
                final String tenantId = tenantInfo.getId();

                final ExecutionContext executionContext = JasperServerUtil.getExecutionContext();
                Tenant tenant = (Tenant) getMultiTenancyService().executeCommand(new MultiTenancyService.Command()  {
                    public Object execute(MultiTenancyService.ServiceOperations service) {
                        return service.getTenant(executionContext, tenantId);
                    }});
                // Each level is looked up by id alone in its own command. A missing level is
                // created under the previous level, and its id becomes the parent of the next.
                // Example: for the path [a, b] where only a exists, b is created with parent a and
                // b's id is returned.
                if(tenant==null){
                    //create tenant
                    parentTenantId = createOrganization(parentTenantId, tenantId, tenantInfo.getLabel(), tenantInfo.getDescription(), userAuthorityService);
                }else{
                    parentTenantId = tenant.getId();
                }
            }
        }
        return parentTenantId;
    }

    public String getDefaultOrganizationIfNotDetected() {
        return defaultOrganizationIfNotDetected;
    }

    
    public void setDefaultOrganizationIfNotDetected(
            String defaultOrganizationIfNotDetected) {
        this.defaultOrganizationIfNotDetected = defaultOrganizationIfNotDetected;
    }

}
