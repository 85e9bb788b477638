/*
 * Serves the AJAX requests of an organization (tenant) manager page as Spring Web Flow actions.
 * Each request handler puts a JSON response model into request scope under "ajaxResponseModel" and
 * returns success. The listing action pages through the sub-tenants of the state's tenant and
 * caches their sub-tenant counts in the session, and getDetails reads those counts back. Create,
 * update and delete go through managerService between opening and closing an audit event. The
 * existence checks normalize ids and aliases before asking tenantService for a unique value.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.util.StaticExecutionContextProvider;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventType;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.war.action.BaseManagerAction;
import com.brirenex.jasperserver.war.action.EntitiesListManager;
import com.brirenex.jasperserver.war.action.EntitiesListState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class TenantManagerAction extends BaseManagerAction{


    /**
     * Request parameter name that aliasExist reads the candidate alias from.
     */
    public static final String PARAMETER_ALIAS = "alias";
    /**
     * Key in the JSON configuration that initEvent writes to flow scope.
     */
    public static final String TENANT_NAME_NOT_SUPPORTED_SYMBOLS = "tenantNameNotSupportedSymbols";
    public static final String TENANT_ID_NOT_SUPPORTED_SYMBOLS = "tenantIdNotSupportedSymbols";

    /* ****************************************************
     *                               Properties
    ******************************************************* */

    protected final String ATTRIBUTE_TENANTS_COUNT_MAP = "tenantsCountMap";

    /**
     * Receives the create, update and delete calls, while reads go to the inherited tenantService.
     */
    private TenantManagerService managerService;

    public void setManagerService(TenantManagerService managerService) {
        this.managerService = managerService;
    }

    /**
     * Casts the inherited jsonHelper, so a helper of another type configured on the base class
     * would make these calls fail with ClassCastException.
     */
    private JSONHelper getTenantJSONHelper() {
        return (JSONHelper) jsonHelper;
    }

    /**
     * Calls initState before anything else, then publishes both unsupported-symbol patterns to the
     * view as one JSON string in flow scope under "configuration".
     */
    @Override
    public Event initEvent(RequestContext context) throws Exception {
        initState(context);

        JSONObject jsonConfiguration = new JSONObject();
        jsonConfiguration.put(TENANT_NAME_NOT_SUPPORTED_SYMBOLS, tenantConfiguration.getTenantNameNotSupportedSymbols());
        jsonConfiguration.put(TENANT_ID_NOT_SUPPORTED_SYMBOLS, tenantConfiguration.getTenantIdNotSupportedSymbols());
        context.getFlowScope().put("configuration", jsonConfiguration.toString());

        return success();
    }

    /**
     * Builds one page of sub-tenants of the state's tenant id, along with each one's own
     * sub-tenant count.
     */
    @Override
    public Event next(RequestContext context) {
        final State state = getState(context);
        String responseModel = null;

        try {
            EntitiesListState entitiesState = state.getEntitiesState();

            final String tenantId = state.getTenantId();

            // The count and the page both filter by the entities state's search text, so the total
            // and the rows agree; a null execution context is passed to both.
            List<Tenant> tenants = getEntitiesAndUpdateState(
                    entitiesState,
                    tenantConfiguration.getTenantItemsPerPage(),
                    new EntitiesListManager() {
                        @Override
                        public int getResultsCount() {
                            return tenantService.getSubTenantsCount(null, tenantId, state.getEntitiesState().getText());
                        }

                        @Override
                        public List getResults(int resultIndex, int maxResults) {
                            return tenantService.getSubTenants(null, tenantId, state.getEntitiesState().getText(), resultIndex, maxResults);
                        }
                    }
            );

            JSONObject tenantsJson = null;
            // The session count map is only replaced when the page has rows, so an empty page
            // leaves the previous page's map in the session.
            if(tenants.size()>0) {
                List<String> tenantIds = new ArrayList<String>(tenants.size());
                for(Tenant tenant: tenants) {
                    tenantIds.add(tenant.getId());
                }
                // Fetches the counts for the whole page in one call, keyed by tenant id.
                Map<String, Integer> subTenantsCountMap = tenantService.getSubTenantsCountMap(tenantIds);
                getSession(context).put(ATTRIBUTE_TENANTS_COUNT_MAP, subTenantsCountMap);

                List<TenantWrapper> tenantWrappers = new ArrayList<TenantWrapper>();
                for(Tenant tenant: tenants) {
                    TenantWrapper tenantWrapper = new TenantWrapper(tenant, subTenantsCountMap.get(tenant.getId()));
                    tenantWrappers.add(tenantWrapper);
                }
                tenantsJson = getTenantJSONHelper().createTenantsResponseJson(tenantWrappers);
            } else {
                // An empty page still yields a normal tenants response, built from an empty list.
                tenantsJson = getTenantJSONHelper().createTenantsResponseJson(Collections.<TenantWrapper>emptyList());
            }

            responseModel = jsonHelper.createDataResponseModel(tenantsJson);
        } catch (Exception ex) {
            // A failure becomes an error response model; error(e) is returned only if building
            // that model fails too.
            try {
                responseModel = createUnexpectedExceptionResponseModel(ex);
            } catch (Exception e) {
                return error(e);
            }
        }

        context.getRequestScope().put("ajaxResponseModel", responseModel);
        return success();
    }

    /**
     * Returns one tenant's details, taking its sub-tenant count from the map that the last
     * non-empty listing page cached.
     */
    public Event getDetails(RequestContext context) {
        String responseModel;

        try {
            State state = getState(context);

            String tenantId = state.getSelectedEntity();

            Map<String, Integer> tenantsCountMap = (Map<String, Integer>)getSession(context).get(ATTRIBUTE_TENANTS_COUNT_MAP);

            Tenant tenant = tenantService.getTenant(null, tenantId);
            if (tenant == null) {
                throw new IllegalArgumentException("Cannot find user with id : " + tenantId);
            }
            TenantWrapper wrapper;
            // Falls back to a count of 0 when no listing has cached a map yet, or when the tenant
            // was not on the cached page.
            if(tenantsCountMap == null || !tenantsCountMap.containsKey(tenant.getId())) {
                wrapper = new TenantWrapper(tenant, 0);
            } else {
                wrapper = new TenantWrapper(tenant, tenantsCountMap.get(tenant.getId()));
            }

            JSONObject tenantJson = getTenantJSONHelper().convertTenantToJson(wrapper, null);
            responseModel = jsonHelper.createDataResponseModel(tenantJson);

        } catch (Exception ex) {
            try {
                responseModel = createUnexpectedExceptionResponseModel(ex);
            } catch (Exception e) {
                return error(e);
            }
        }

        context.getRequestScope().put("ajaxResponseModel", responseModel);

        return success();
    }

    /**
     * Reports how many users and roles the selected tenant holds, as two counts in one JSON
     * object.
     */
    @Override
    public Event nextAssigned(RequestContext context) {
        String responseModel;

        try {
            ExecutionContext exContext = StaticExecutionContextProvider.getExecutionContext();

            State state = getState(context);

            String tenantId = state.getSelectedEntity();

            // A missing selection is turned into an error response model by the catch below, not
            // into an error event.
            if (tenantId == null)
                throw new IllegalArgumentException("Tenant ID is undefined.");

            JSONObject json = getTenantJSONHelper().createAssignedResponseJson(tenantService.getNumberOfUsers(exContext, tenantId), tenantService.getNumberOfRoles(exContext, tenantId));
            responseModel = jsonHelper.createDataResponseModel(json);

        } catch (Exception ex) {
            try {
                responseModel = createUnexpectedExceptionResponseModel(ex);
            } catch (Exception e) {
                return error(e);
            }
        }

        context.getRequestScope().put("ajaxResponseModel", responseModel);

        return success();
    }

    /**
     * Has nothing to load; returns success without putting any response model in request scope.
     */
    @Override
    public Event nextAvailable(RequestContext context) {
        return success();
    }

    /**
     * Deletes the selected tenant. The success model is built first so it stays the response
     * unless a later step throws and replaces it.
     */
    @Override
    public Event delete(RequestContext context) {
        String responseModel = null;
        try {
            responseModel = jsonHelper.createSuccessResponseModel();
        } catch (JSONException e) {
            return error(e);
        }

        try {
            State state = getState(context);

            String tenantId = state.getSelectedEntity();
            // A null selection throws NullPointerException here, and an empty one throws the
            // explicit exception; both end up in the error response model.
            if (tenantId.length() <= 0)
                throw new IllegalArgumentException(" Tenant ID is empty.");

            // The audit event is opened before the delete and closed after it, so a failing delete
            // skips closeAuditEvent.
            createAuditEvent(AuditEventType.DELETE_ORG.toString());
            managerService.delete(StaticExecutionContextProvider.getExecutionContext(), tenantId);
            closeAuditEvent(AuditEventType.DELETE_ORG.toString());
        } catch (Exception ex) {
            try {
                responseModel = createUnexpectedExceptionResponseModel(ex);
            } catch (Exception e) {
                return error(e);
            }
        }

        context.getRequestScope().put("ajaxResponseModel", responseModel);

        return success();
    }

    /**
     * Deletes every tenant id taken from the request in a single managerService call, inside one
     * audit event.
     */
    @Override
    public Event deleteAll(RequestContext context) {
        String responseModel = null;
        try {
            responseModel = jsonHelper.createSuccessResponseModel();
        } catch (JSONException e) {
            return error(e);
        }

        try {
            List<String> tenantIdList = getEntities(context);
            if (tenantIdList.size() <= 0)
                throw new IllegalArgumentException("Id list is empty.");

            createAuditEvent(AuditEventType.DELETE_ORGS.toString());
            managerService.deleteAll(StaticExecutionContextProvider.getExecutionContext(), tenantIdList);
            closeAuditEvent(AuditEventType.DELETE_ORGS.toString());
        } catch (Exception ex) {
            try {
                responseModel = createUnexpectedExceptionResponseModel(ex);
            } catch (Exception e) {
                return error(e);
            }
        }

        context.getRequestScope().put("ajaxResponseModel", responseModel);

        return success();

    }

    /**
     * Creates a tenant from the JSON in the "entity" parameter, inside a CREATE_ORG audit event.
     */
    @Override
    public Event create(RequestContext context) {
        String responseModel = null;

        try {
            responseModel = jsonHelper.createSuccessResponseModel();
        } catch (JSONException e) {
            return error(e);
        }

        try {
            String tenantJson = getParameter(context, "entity");
            // A missing or empty parameter throws IllegalAccessException, which the catch below
            // turns into an error response model like any other failure.
            if (tenantJson == null || tenantJson.length()<=0)
                throw new IllegalAccessException("Error when creating tenant.");

            Tenant tenantInfo = getTenantJSONHelper().convertJsonToTenant(tenantJson);

            createAuditEvent(AuditEventType.CREATE_ORG.toString());
            managerService.create(StaticExecutionContextProvider.getExecutionContext(), tenantInfo);
            closeAuditEvent(AuditEventType.CREATE_ORG.toString());
        } catch (Exception ex) {
            try {
                responseModel = createUnexpectedExceptionResponseModel(ex);
            } catch (Exception e) {
                return error(e);
            }
        }

        context.getRequestScope().put("ajaxResponseModel", responseModel);

        return success();
    }

    /**
     * Checks whether a tenant id is taken. The flag is true when the service returns a different
     * id than the prepared one, for example "my org" prepared to "my_org" coming back as
     * "my_org_1", and that returned id goes back as the suggestion.
     */
    public Event exist(RequestContext context) {
        String tenantId = getParameter(context, "entityName");

        String responseModel = null;
        try {
            // A null entityName throws NullPointerException inside prepareId, which is caught
            // below.
            String preparedId = prepareId(tenantId);
            String uniqueId = tenantService.getUniqueTenantId(preparedId);

            JSONObject existJson = getTenantJSONHelper().createExistJson(!uniqueId.equals(preparedId), uniqueId);
            responseModel = jsonHelper.createDataResponseModel(existJson);
        } catch (Exception ex) {
            try {
                responseModel = createUnexpectedExceptionResponseModel(ex);
            } catch (Exception e) {
                return error(e);
            }
        }

        context.getRequestScope().put("ajaxResponseModel", responseModel);

        return success();
    }

    /**
     * Checks whether an alias is free for the tenant named by entityName, and suggests a unique
     * alias when it is not.
     */
    public Event aliasExist(RequestContext context) {
        String tenantId = getParameter(context, "entityName");
        String alias = getParameter(context, PARAMETER_ALIAS);

        String responseModel;
        try {
            String preparedId = prepareId(tenantId);
            String preparedAlias = prepareAlias(alias);

            ExecutionContext exContext = StaticExecutionContextProvider.getExecutionContext();

            JSONObject existJson;
            Tenant tenant = tenantService.getTenant(exContext, preparedId);
            // An alias equal, ignoring case, to the tenant's own alias or its own id counts as not
            // taken and comes with an empty suggestion. This lets an existing tenant keep its
            // current alias.
            if (tenant !=null && preparedAlias.equals(tenant.getAlias().toLowerCase())) {
                existJson = getTenantJSONHelper().createAliasExistJson(false, "");
            } else if (tenant !=null && preparedAlias.equals(tenant.getId().toLowerCase())) {
                existJson = getTenantJSONHelper().createAliasExistJson(false, "");
            } else {
                // For any other alias, or when no tenant has the prepared id, the flag is true
                // only if the service returns a different alias, which is then suggested.
                String uniqueAlias = tenantService.getUniqueTenantAlias(preparedAlias);
                existJson = getTenantJSONHelper().createAliasExistJson(!uniqueAlias.equals(preparedAlias), uniqueAlias);
            }

            responseModel = jsonHelper.createDataResponseModel(existJson);
        } catch (Exception ex) {
            try {
                responseModel = createUnexpectedExceptionResponseModel(ex);
            } catch (Exception e) {
                return error(e);
            }
        }

        context.getRequestScope().put("ajaxResponseModel", responseModel);

        return success();
    }

    /**
     * replaceAll reads the configured value as a regular expression, turns each match into "_" and
     * then lowercases the result; a null id throws NullPointerException.
     */
    protected String prepareId(String tenantId) {
        return tenantId.replaceAll(tenantConfiguration.getTenantIdNotSupportedSymbols(), "_").toLowerCase();
    }

    /**
     * Uses the same tenant-id unsupported-symbols pattern as prepareId, not a separate alias
     * pattern.
     */
    protected String prepareAlias(String alias) {
        return alias.replaceAll(tenantConfiguration.getTenantIdNotSupportedSymbols(), "_").toLowerCase();
    }

    /**
     * Updates a tenant from the "entity" JSON parameter; a missing or empty parameter is not an
     * error and still returns the success model.
     */
    @Override
    public Event update(RequestContext context) throws Exception {
        String responseModel = null;
        try {
            responseModel = jsonHelper.createSuccessResponseModel();
        } catch (JSONException e) {
            return error(e);
        }

        try {
            String tenantJson = getParameter(context, "entity");

            if (tenantJson != null && tenantJson.length()>0) {
                Tenant tenantInfo = getTenantJSONHelper().convertJsonToTenant(tenantJson);
                // Rejects a null conversion result or an id that is blank after trimming; a null
                // id throws NullPointerException, which is caught as well.
                if (tenantInfo == null || tenantInfo.getId().trim().length()<=0)
                    throw new IllegalArgumentException("Error when updating tenant details.");

                createAuditEvent(AuditEventType.UPDATE_ORG.toString());
                managerService.update(StaticExecutionContextProvider.getExecutionContext(), tenantInfo);
                closeAuditEvent(AuditEventType.UPDATE_ORG.toString());
            }

        } catch (Exception ex) {
            // Unlike the other actions, there is no inner catch here, so a failure while building
            // the error model propagates out of update instead of returning error(e).
            responseModel = createUnexpectedExceptionResponseModel(ex);
        }
        context.getRequestScope().put("ajaxResponseModel", responseModel);

        return success();
    }
}
