/*
 * Applies organization changes after validating the tenant's fields. Each change runs as a Command
 * passed to multiTenancyService.executeCommand, which hands the command a ServiceOperations object
 * to act through. create fills in the root tenant as parent when none is given, creates the
 * tenant, and then creates the configured default users inside the same command, using the saved
 * tenant's id. update validates the same way and changes nothing else, and deleteAll removes the
 * listed ids within one command, in list order.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.multipleTenancy.configuration.ConfigurationResolver;
import com.brirenex.jasperserver.multipleTenancy.configuration.NewUser;

import java.util.List;

public class TenantManagerServiceImpl implements TenantManagerService {

    private UserAuthorityService userService;
    private TenantService tenantService;
    private MultiTenancyService multiTenancyService;
    /**
     * Source of the unsupported-symbol patterns, the root tenant id and the list of default users.
     */
    private DefaultMultiTenancyConfiguration mtConfiguration;

    /**
     * A tenant is valid only when alias, id and name are all non-null and non-empty and neither id
     * nor name contains a match of its pattern, which is tested by checking that removing every
     * match leaves the string unchanged. For example, if the id pattern matched "/", the id "a/b"
     * would become "ab" and be rejected. The alias is checked against no pattern.
     */
    private boolean isValidTenantAttributes(Tenant tenant) {
        return !(tenant.getAlias() == null || tenant.getAlias().equals("") ||
                tenant.getId() == null || tenant.getId().equals("") ||
                tenant.getTenantName() == null || tenant.getTenantName().equals("") ||
                !tenant.getId().replaceAll(mtConfiguration.getTenantIdNotSupportedSymbols(), "").equals(tenant.getId()) ||
                !tenant.getTenantName().replaceAll(mtConfiguration.getTenantNameNotSupportedSymbols(), "").equals(tenant.getTenantName()));
    }

    public Tenant create(final ExecutionContext context, final Tenant tenant) {
        if (isValidTenantAttributes(tenant)) {
            return (Tenant) multiTenancyService.executeCommand(new MultiTenancyService.Command() {
                @Override
                public Object execute(MultiTenancyService.ServiceOperations service) {
                    // Sets the parent on the caller's own tenant object, so the caller sees the
                    // root parent id afterwards.
                    if(tenant.getParentId() == null){
                        tenant.setParentId(mtConfiguration.getRootTenantId());
                    }
                    Tenant savedTenant = service.createTenant(context, tenant, true);

                    // Uses the saved tenant's id rather than the input's, so the users belong to
                    // whatever id createTenant stored.
                    createUsers(context, service, savedTenant.getId());
                    return savedTenant;
                }
            });
        } else {
            throw new IllegalArgumentException("illegal tenant attributes");
        }

    }

    /**
     * A null list creates no users, and a default user that ConfigurationResolver resolves to null
     * is skipped.
     */
    private void createUsers(ExecutionContext context, MultiTenancyService.ServiceOperations service, String tenantId) {
        List<NewUser> users = mtConfiguration.getTenantDefaultUsers();
        if (users != null) {
            for (NewUser user : users) {
                User aUser = ConfigurationResolver.resolveUser(userService, user, tenantId);
                if (aUser != null) {
                    service.createUser(context, aUser);
                }
            }
        }
    }

    public Tenant update(final ExecutionContext context, final Tenant tenant) {
        if (isValidTenantAttributes(tenant)) {
            return (Tenant) multiTenancyService.executeCommand(new MultiTenancyService.Command() {
                @Override
                public Object execute(MultiTenancyService.ServiceOperations service) {
                    return service.updateTenant(context, tenant);
                }
            });
        } else {
            throw new IllegalArgumentException("illegal tenant attributes");
        }
    }

    public void delete(final ExecutionContext context, final String id) {
        multiTenancyService.executeCommand(new MultiTenancyService.Command() {
            @Override
            public Object execute(MultiTenancyService.ServiceOperations service) {
                service.deleteTenant(context, id);
                return null;
            }
        });
    }

    @Override
    public void deleteAll(final ExecutionContext context, final List<String> idList) {
        multiTenancyService.executeCommand(new MultiTenancyService.Command() {
            @Override
            public Object execute(MultiTenancyService.ServiceOperations service) {
                for (String tenantId : idList) {
                    service.deleteTenant(context, tenantId);
                }
                return null;
            }
        });
    }

    public void setUserService(UserAuthorityService userService) {
        this.userService = userService;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public void setMultiTenancyService(MultiTenancyService multiTenancyService) {
        this.multiTenancyService = multiTenancyService;
    }

    public void setMtConfiguration(DefaultMultiTenancyConfiguration mtConfiguration) {
        this.mtConfiguration = mtConfiguration;
    }
}
