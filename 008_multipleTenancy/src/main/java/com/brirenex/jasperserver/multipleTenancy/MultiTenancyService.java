package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.JasperServerAPI;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;

/**
 * <p/>
 * Service interface defining management operations for tenants.
 */
@JasperServerAPI
public interface MultiTenancyService {

    /**
     * Operations inside a command run in the single write transaction opened by executeCommand.
     */
    interface Command {
        Object execute(ServiceOperations ops);
    }

    interface ServiceOperations {
        /**
         * Gets a tenant by id.
         * 
         * @param id the tenant id
         * @return the tenant object or null if tenant does not exist
         */
        Tenant getTenant(ExecutionContext context, String id);

        /**
         * Retrieves the default tenant for this server.
         * 
         * @return the tenant object or null if tenant does not exist
         */
        Tenant getDefaultTenant(ExecutionContext context);

        /**
         * Saves a new tenant, creating its folder.
         * 
         * @param tenant the tenant to save
         * @return saved tenant
         */
        Tenant createTenant(ExecutionContext context, Tenant tenant,
                boolean createTenantTemplateFolder);

        /**
         * Updates an existing tenant.
         * 
         * @param tenant the tenant to save
         * @return saved tenant
         */
        Tenant updateTenant(ExecutionContext context, Tenant tenant);

        /**
         * Deletes a tenant.
         * 
         * @param id the tenant id
         */
        void deleteTenant(ExecutionContext context, String id);

        /**
         * Saves a user from the tenant.
         * 
         * @param user to create
         */
        void createUser(ExecutionContext context, User user);
    }

    /**
     * Runs the command and returns whatever it returns.
     */
    Object executeCommand(Command command);

}
