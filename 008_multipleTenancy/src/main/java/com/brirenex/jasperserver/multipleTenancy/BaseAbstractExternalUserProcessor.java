/*
 * Assigns tenants to externally authenticated users and their roles, and creates organizations
 * that each get a default administrator. setTenantIdForUserAndRoles changes the passed user and
 * roles in place. Roles listed in rootOrganizationRolesMap are renamed and moved to the configured
 * root tenant, and all other roles follow the user's tenant. createOrganization builds a tenant
 * record and marks the current execution context with an attribute. Inside one multiTenancyService
 * command, it saves the tenant and then calls the overridable createUsers with the saved tenant's
 * id. The collaborators arrive through setters, and rootOrganizationRolesMap is read without a
 * null check, so it must be set before any role is processed.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.JasperServerAPI;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.war.common.JasperServerUtil;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;

/**
 * Base class for implementing external user processor
 * @see MTExternalUserProcessor implementors should be also a subclasses of the class   
 * 
 *
 */
@JasperServerAPI
public abstract class BaseAbstractExternalUserProcessor implements MTExternalUserProcessor {

    /**
     * One generator is shared by every instance and supplies the random passwords of generated
     * users.
     */
    private static final SecureRandom PASSWORD_RANDOM = new SecureRandom();

    private MultiTenancyService multiTenancyService;
    /**
     * Keys are external role names; a role whose name is a key is renamed to the mapped value and
     * moved to the root tenant.
     */
    private Map<String,String> rootOrganizationRolesMap;
    
    private DefaultMultiTenancyConfiguration multiTenancyConfiguration;
    
    
    /**
     * tenantId is written as given, even when null. Example: with the map {"EXT_ADMIN" ->
     * "ROLE_ADMINISTRATOR"} and tenantId "org1", a role EXT_ADMIN becomes ROLE_ADMINISTRATOR in
     * the root tenant, while a role SALES keeps its name and gets tenant "org1".
     */
    public void setTenantIdForUserAndRoles(User user, Set<Role> roles, String tenantId){
       
        user.setTenantId(tenantId);
        for(Role role : roles){
            //check if it's a role that maps to a pre-existing role;
            //such roles are renamed and assigned to the root tenant
            if(rootOrganizationRolesMap.get(role.getRoleName()) != null){
                role.setRoleName(rootOrganizationRolesMap.get(role.getRoleName()));
                role.setTenantId(multiTenancyConfiguration.getRootTenantId());
            } else{
                role.setTenantId(tenantId);
            }
        }
    }
    
    /**
     * creates an organization 
     *
     * @return tenantId of the newly created organization
     */
    protected String createOrganization(String parentTenantId, String tenantId, String tenantLabel, String tenantDescription, MTUserAuthorityService userAuthorityService){
        final Tenant tenantInfo = new TenantImpl();
        tenantInfo.setParentId(parentTenantId);
        tenantInfo.setId(tenantId);
        tenantInfo.setAlias(tenantId);
        tenantInfo.setTenantName(tenantLabel);
        tenantInfo.setTenantDesc(tenantDescription);
        
        // createTenant and createUsers both receive this same context, so the attribute added here
        // applies to the tenant creation and to the user creation.
        final ExecutionContext executionContext = JasperServerUtil.getExecutionContext();
        executionContext.getAttributes().add("PRIVILEGED_OPERATION");
        
        Tenant tenant = (Tenant) multiTenancyService.executeCommand(new MultiTenancyService.Command()  {
            public Object execute(MultiTenancyService.ServiceOperations service) {
                Tenant savedTenant = service.createTenant(executionContext, tenantInfo, true);
                // The users are created under the id of the tenant as saved, and they share the
                // service operations of the same command.
                createUsers(executionContext, service, savedTenant.getId(), userAuthorityService);
                return savedTenant;
            }});
        return tenant.getId();
    }
    
    /**
     * creates the default users of a newly created organization;
     * subclasses may override to supply custom users 
     *
     */
    protected void createUsers(ExecutionContext context, MultiTenancyService.ServiceOperations service, String tenantId, MTUserAuthorityService userAuthorityService) {
        // Both roles are fetched with a null first argument before the user is built.
        Role adminRole = userAuthorityService.getRole(null, "ROLE_ADMINISTRATOR");
        Role userRole  = userAuthorityService.getRole(null, "ROLE_USER");
        Role[] roles = {adminRole, userRole};
        // The user "jasperadmin" gets both roles, an empty email, externally defined false and
        // enabled true. The random password is generated here and not returned to the caller.
        createUser(context, service, "jasperadmin", "jasperadmin user", generatePassword(), "", false, true, tenantId, roles);        
    }

    private static String generatePassword() {
        // Draws 160 random bits as a non-negative number and renders it in base 32 (digits 0-9 and
        // a-v). That gives at most 32 characters, or fewer when the leading bits are zero.
        return new BigInteger(160, PASSWORD_RANDOM).toString(32);
    }

    /**
     * Create a single user
     * 
     * @param context
     * @param service
     * @param userName
     * @param fullName
     * @param password
     * @param email
     * @param externalDefined
     * @param enabled
     * @param tenantId
     * @param roles
     */
    protected void createUser(ExecutionContext context, MultiTenancyService.ServiceOperations service, 
            String userName, String fullName, String password, String email, boolean externalDefined, boolean enabled, String tenantId, Role[] roles) {
        UserImpl aUser = new UserImpl();
        aUser.setUsername(userName);
        aUser.setFullName(fullName);
        aUser.setPassword(password);
        aUser.setEmailAddress(email);
        aUser.setExternallyDefined(externalDefined);
        aUser.setEnabled(enabled);
        aUser.setTenantId(tenantId);
        // A null roles array creates the user with no roles.
        if (roles != null) {
            for (int i = 0; i < roles.length; i++) {
                aUser.addRole(roles[i]);
            }
        }
        // Saves through the service operations passed in, so the user is created within the
        // caller's command.
        service.createUser(context, aUser);
    }
    

    public MultiTenancyService getMultiTenancyService() {
        return multiTenancyService;
    }

    public void setMultiTenancyService(MultiTenancyService multiTenancyService) {
        this.multiTenancyService = multiTenancyService;
    }

    public void setRootOrganizationRolesMap(Map<String, String> rootOrganizationRolesMap) {
        this.rootOrganizationRolesMap = rootOrganizationRolesMap;
    }
    
    public void setMultiTenancyConfiguration(DefaultMultiTenancyConfiguration multiTenancyConfiguration){
    	this.multiTenancyConfiguration = multiTenancyConfiguration;
    }

}
