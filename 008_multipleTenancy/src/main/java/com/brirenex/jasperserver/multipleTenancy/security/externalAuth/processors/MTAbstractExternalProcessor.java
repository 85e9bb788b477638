/*
 * Base for external-auth processors that create organizations on demand. createOrganization builds
 * a tenant record and adds a privileged attribute to the current execution context. It then runs a
 * single multi-tenancy command that saves the tenant and creates every configured setup user
 * inside it. Each setup user is described by an ExternalTenantSetupUser bean, whose role names are
 * resolved through the user authority service. afterPropertiesSet requires the multi-tenancy
 * service to be set.
 */
package com.brirenex.jasperserver.multipleTenancy.security.externalAuth.processors;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.api.security.externalAuth.processors.AbstractExternalUserProcessor;
import com.brirenex.jasperserver.api.security.externalAuth.processors.ExternalUserProcessor;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyService;
import com.brirenex.jasperserver.war.common.JasperServerUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.util.Assert;

public abstract class MTAbstractExternalProcessor extends AbstractExternalUserProcessor
        implements ExternalUserProcessor {
    private static final Logger logger = LogManager
            .getLogger(MTAbstractExternalProcessor.class);

    private MultiTenancyService multiTenancyService;

    /**
     * This is empty by default, in which case new organizations are created without users.
     */
    List<ExternalTenantSetupUser> externalTenantSetupUsers = new ArrayList<ExternalTenantSetupUser>();

    public void afterPropertiesSet() throws Exception {
        // Startup fails here when the service is not wired.
        Assert.notNull(multiTenancyService,
                "'multiTenancyService' cannot be null in the processor bean app context definition.");
    }

    /**
     * Creates a tenant together with the configured setup users.
     * @return tenantId
     */
    protected String createOrganization(final String parentTenantId, final String tenantId, final String tenantLabel, final String tenantDescription) {
        if (logger.isDebugEnabled())
            logger.debug("Tenant created: " + tenantId + ", parent: "
                    + parentTenantId);

        Tenant tenantInfo = new TenantImpl();

        tenantInfo.setParentId(parentTenantId);
        tenantInfo.setId(tenantId);
        // The alias is set equal to the id.
        tenantInfo.setAlias(tenantId);
        tenantInfo.setTenantName(tenantLabel);
        tenantInfo.setTenantDesc(tenantDescription);

        final ExecutionContext executionContext = JasperServerUtil.getExecutionContext();
        // The attribute is added before the command runs, so the same context passed to
        // createTenant and createUser carries it.
        executionContext.getAttributes().add("PRIVILEGED_OPERATION");

        // The users are created inside the same command, after the tenant, because they need the
        // saved tenant's id. That id is also the value returned.
        final Tenant tenant = (Tenant) getMultiTenancyService().executeCommand(new MultiTenancyService.Command(){
            public Object execute(MultiTenancyService.ServiceOperations service) {
                Tenant savedTenant = service.createTenant(executionContext, tenantInfo, true);
                createUsers(executionContext, service, savedTenant.getId());
                return savedTenant;
            }
        });

        return tenant.getId();
    }

    /**
     * Creates all users listed.
     */
    protected void createUsers(ExecutionContext context, MultiTenancyService.ServiceOperations service, String tenantId) {

        UserAuthorityService userAuthorityService = getUserAuthorityService();

        for (ExternalTenantSetupUser eu : externalTenantSetupUsers) {
            List<Role> roles = new ArrayList<Role>();
            for (String role : eu.getRoleSet()) {
                // Each role is looked up by name with a null context. Whatever the service returns
                // is added as-is.
                roles.add(userAuthorityService.getRole(null, role));
            }

            // The tenant id is prefixed to the full name. For example, tenant "sales" and full
            // name "Admin" give "sales Admin", and a null tenant gives " Admin". Setup users are
            // created as not externally defined and enabled.
            createUser(context, service, eu.getUsername(),
                    (tenantId != null ? tenantId : "") + " " + eu.getFullname(), // make fullName distinct across orgs
                    eu.getPassword(), eu.getEmailAddress(), false, true, tenantId,
                    roles.toArray(new Role[roles.size()]));
        }
    }

    /**
     * Creates a user
     */
    protected void createUser(ExecutionContext context, MultiTenancyService.ServiceOperations service,
                                 String userName, String fullName, String password,
                                 String email, boolean externalDefined,
                                 boolean enabled, String tenantId,
                                 Role[] roles) {
        UserImpl aUser = new UserImpl();
        aUser.setUsername(userName);
        aUser.setFullName(fullName);
        aUser.setPassword(password);
        aUser.setEmailAddress(email);
        aUser.setExternallyDefined(externalDefined);
        aUser.setEnabled(enabled);

        aUser.setTenantId(tenantId);
        // A null roles array is allowed and results in a user with no roles.
        if (roles != null) {
            for (int i = 0; i < roles.length; i++) {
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

    public void setExternalTenantSetupUsers(
            List<ExternalTenantSetupUser> tenantSetupUsers) {
        this.externalTenantSetupUsers = tenantSetupUsers;
    }

    public static class ExternalTenantSetupUser {

        private String username;
        private String fullname;
        private String password;
        private String emailAddress;
        /**
         * Defaults to an empty set, so createUsers still works when no roles are configured.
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
}
