/*
 * Base class for external-authentication processors that need to create organizations (tenants) in
 * a multi-tenant server. createOrganization builds a tenant whose alias equals its id, then runs
 * one command through MultiTenancyService that saves the tenant and seeds it with every configured
 * ExternalTenantSetupUser via createUsers and createUser. The service must be set before use,
 * which afterPropertiesSet enforces. Subclasses decide when an organization is needed and call
 * createOrganization with the parent id, id, label and description.
 */
package com.brirenex.jasperserver.multipleTenancy.security.externalAuth.processors;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.util.StaticExecutionContextProvider;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.api.security.externalAuth.processors.AbstractExternalUserProcessor;
import com.brirenex.jasperserver.api.security.externalAuth.processors.ExternalUserProcessor;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.Assert;

/**
 * Encapsulates behavior common to all external processors in MT environment.
 */
public abstract class MTAbstractExternalProcessor extends AbstractExternalUserProcessor
        implements ExternalUserProcessor {
    private final static Logger logger = LogManager.getLogger(MTAbstractExternalProcessor.class);

    /**
     * Required collaborator: every tenant and seeded user is created inside a command executed by
     * this service.
     */
    private MultiTenancyService multiTenancyService;

    /**
     * Users created in every newly created tenant.
     */
    List<ExternalTenantSetupUser> externalTenantSetupUsers = new ArrayList<ExternalTenantSetupUser>();
    /**
     * Configuration template for one user to seed into each new tenant; roles are given by name
     * and resolved to Role objects only when a tenant is created.
     */
    public static class ExternalTenantSetupUser
    {
        private String username;
        private String fullname;
        private String password;
        private String emailAddress;
        /**
         * Starts empty, so a template without roles produces a user with no roles unless
         * setRoleSet replaces the set.
         */
        private Set<String> roleSet = new HashSet<String>();

        public ExternalTenantSetupUser() {
        }

        public Set<String> getRoleSet() {
            return roleSet;
        }

        public void setRoleSet(Set<String> roleSet) {
            this.roleSet = roleSet;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getFullname() {
            return fullname;
        }

        public void setFullName(String fullName) {
            this.fullname = fullName;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        public void setEmailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
        }
    }

    /**
     * Fails at startup with an IllegalArgumentException from Assert when no MultiTenancyService
     * was injected, instead of failing on the first login that needs a new tenant.
     */
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(multiTenancyService, "'multiTenancyService' cannot be null in the processor bean app context definition.");
    }

    /**
     * Returns the id of the saved tenant as reported by the service. The caller must pass an id
     * that is already cleaned of unsupported symbols, because it is stored unchanged as both id
     * and alias.
     */
    protected String createOrganization(String parentTenantId, String tenantId, String tenantLabel, String tenantDescription) {
        if (logger.isDebugEnabled()) logger.debug("Tenant created: " + tenantId + ", parent: " + parentTenantId);
        final Tenant tenantInfo = new TenantImpl();
        tenantInfo.setParentId(parentTenantId);
        tenantInfo.setId(tenantId);
        tenantInfo.setAlias(tenantId);
        tenantInfo.setTenantName(tenantLabel);
        tenantInfo.setTenantDesc(tenantDescription);
        ExecutionContext executionContext = StaticExecutionContextProvider.getExecutionContext();
        // The attribute is added to the same context object that is then passed to createTenant
        // and to every createUser call inside the command.
        executionContext.getAttributes().add("PRIVILEGED_OPERATION");
        // Creating the tenant and its seed users happens in one command, so both use the same
        // ServiceOperations and the users are attached to the id the service actually saved.
        Tenant tenant = (Tenant)multiTenancyService.executeCommand(new MultiTenancyService.Command() {
            @Override
            public Object execute(MultiTenancyService.ServiceOperations service) {
                Tenant savedTenant = service.createTenant(executionContext,
                        tenantInfo, true);
                    createUsers(executionContext, service, savedTenant.getId());
                return savedTenant;
            }
        });
        return tenant.getId();
    }

    /**
     * For each configured template, looks up its roles by name through the user authority service
     * and creates the user in the given tenant, always as not externally defined and enabled.
     */
    protected void createUsers(ExecutionContext context, MultiTenancyService.ServiceOperations service, String tenantId) {
        UserAuthorityService userAuthorityService = getUserAuthorityService();
        for(ExternalTenantSetupUser eu: externalTenantSetupUsers){
            List<Role> roles = new ArrayList<Role>();
            for(String role: eu.getRoleSet()){
                roles.add(userAuthorityService.getRole(null,role));
            }
            // The full name is prefixed with the tenant id and a space: tenant "acme" and template
            // full name "Admin" give "acme Admin"; a null tenant id gives " Admin".
            createUser(context, service, eu.getUsername(), (tenantId != null? tenantId:"") + " " + eu.getFullname(),
                    eu.getPassword(),
                    eu.getEmailAddress(),
                    false,
                    true,
                    tenantId,
                    roles.toArray(new Role[roles.size()]));
        }
    }

    /**
     * Copies the values into a new UserImpl and saves it through the command's ServiceOperations;
     * the password is passed as given.
     */
    protected void createUser(ExecutionContext context, MultiTenancyService.ServiceOperations service, String userName, String fullName, String password, String email, boolean externalDefined, boolean enabled, String tenantId, Role[] roles)
    {
        UserImpl aUser = new UserImpl();
        aUser.setUsername(userName);
        aUser.setFullName(fullName);
        aUser.setPassword(password);
        aUser.setEmailAddress(email);
        aUser.setExternallyDefined(externalDefined);
        aUser.setEnabled(enabled);
        aUser.setTenantId(tenantId);
        // A null role array yields a user with no roles rather than an exception.
        if (roles != null)
        {
            for (int i = 0; i < roles.length; i++)
            {
                aUser.addRole(roles[i]);
            }

        }
        service.createUser(context, aUser);
    }

    public MultiTenancyService getMultiTenancyService() {
        return multiTenancyService;
    }

    public void setMultiTenancyService(MultiTenancyService multiTenancyService) {
        this.multiTenancyService = multiTenancyService;
    }

    public List<ExternalTenantSetupUser> getExternalTenantSetupUsers() {
        return externalTenantSetupUsers;
    }

    public void setExternalTenantSetupUsers(List<ExternalTenantSetupUser> externalTenantSetupUsers) {
        this.externalTenantSetupUsers = externalTenantSetupUsers;
    }
}
