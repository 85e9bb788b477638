/*
 * Serves the organization-management screens as a web flow action. Each public method reads the
 * flow State or request parameters, calls tenantService for lookups or managerService for changes,
 * and leaves a JSON string in request scope under "ajaxResponseModel" while returning success.
 * next and getDetails cooperate through a session map of sub-tenant counts: next writes it and
 * getDetails reads it. Methods that change data build the success model first and replace it with
 * an unexpected-exception model if anything fails, so only a failure to build JSON becomes an
 * error event. Ids and aliases typed by the user are normalized by prepareId and prepareAlias
 * before uniqueness checks.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.war.action.BaseManagerAction;
import com.brirenex.jasperserver.war.action.EntitiesListManager;
import com.brirenex.jasperserver.war.action.EntitiesListState;
import com.brirenex.jasperserver.war.common.JasperServerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class TenantManagerAction extends BaseManagerAction {

    /**
     * Request parameter that aliasExist reads for the alias to check.
     */
    public static final String PARAMETER_ALIAS = "alias";
    /**
     * Keys under which initEvent sends the configured unsupported-symbol patterns to the page.
     */
    public static final String TENANT_NAME_NOT_SUPPORTED_SYMBOLS = "tenantNameNotSupportedSymbols";
    public static final String TENANT_ID_NOT_SUPPORTED_SYMBOLS = "tenantIdNotSupportedSymbols";

    /**
     * Performs create, update and delete, while reads go through the inherited tenantService.
     */
    private TenantManagerService managerService;
    /**
     * Session key for the map of sub-tenant counts; next stores the map and getDetails reads it,
     * and each non-empty page replaces it.
     */
    protected final String ATTRIBUTE_TENANTS_COUNT_MAP = "tenantsCountMap";

    public void setManagerService(TenantManagerService managerService) {
        this.managerService = managerService;
    }

    /**
     * Casts the inherited jsonHelper to this package's JSONHelper to reach the tenant-specific
     * builders; a helper of another type makes the cast throw ClassCastException.
     */
    private JSONHelper getTenantJSONHelper() {
        return (JSONHelper) jsonHelper;
    }

    /**
     * Prepares the flow state, then publishes the two unsupported-symbol patterns from
     * configuration as a JSON string in flow scope under "configuration" for the page to use.
     */
    public Event initEvent(RequestContext context) throws Exception {
        initState(context);
        JSONObject jsonConfiguration = new JSONObject();
        jsonConfiguration.put(TENANT_NAME_NOT_SUPPORTED_SYMBOLS, configuration.getTenantNameNotSupportedSymbols());
        jsonConfiguration.put(TENANT_ID_NOT_SUPPORTED_SYMBOLS, configuration.getTenantIdNotSupportedSymbols());
        context.getFlowScope().put("configuration", jsonConfiguration.toString());
        return success();
    }

    /**
     * Loads one page of direct sub-tenants of the state's tenant, filtered by the state's search
     * text, with configuration.getTenantItemsPerPage() items per page. getEntitiesAndUpdateState
     * picks the page through the count and result callbacks of the anonymous manager. For a
     * non-empty page it fetches the sub-tenant counts of all listed ids in one call, stores that
     * map in the session, and wraps each tenant with its count before building the JSON.
     */
    public Event next(RequestContext context) {
        final State state = getState(context);
        String responseModel;
        try {
            EntitiesListState entitiesState = state.getEntitiesState();
            final String tenantId = state.getTenantId();
            // tenantId is final so the anonymous manager can capture it, while the filter text is
            // read again from state on each callback.
            List<Tenant> tenants = getEntitiesAndUpdateState(entitiesState, configuration.getTenantItemsPerPage(), new EntitiesListManager() {
                public int getResultsCount(){
                    return tenantService.getSubTenantsCount(null, tenantId, state.getEntitiesState().getText());
                }
                public List getResults(int resultIndex, int maxResults){
                    return tenantService.getSubTenants(null, tenantId, state.getEntitiesState().getText(), resultIndex, maxResults);
                }
            });

            JSONObject tenantsJson;
            // An empty page skips the count lookup and leaves any earlier session map in place.
            if (tenants.size() > 0) {
                List<String> tenantIds = new ArrayList<String>(tenants.size());
                for (Tenant tenant : tenants){
                    tenantIds.add(tenant.getId());
                }
                // One batch lookup covers the whole page instead of one call per tenant, and
                // getDetails later reuses this map.
                Map<String, Integer> subTenantsCountMap = tenantService.getSubTenantsCountMap(tenantIds);
                getSession(context).put(ATTRIBUTE_TENANTS_COUNT_MAP, subTenantsCountMap);
                List<TenantWrapper> tenantWrappers = new ArrayList<TenantWrapper>();
                for (Tenant tenant : tenants){
                    TenantWrapper tenantWrapper = new TenantWrapper(tenant, subTenantsCountMap.get(tenant.getId()));
                    tenantWrappers.add(tenantWrapper);
                }
                tenantsJson = getTenantJSONHelper().createTenantsResponseJson(tenantWrappers);
            } else {
                tenantsJson = getTenantJSONHelper().createTenantsResponseJson(Collections.emptyList());
            }
            responseModel = jsonHelper.createDataResponseModel(tenantsJson);
        } catch (Exception e) {
            try {
                responseModel = createUnexpectedExceptionResponseModel(e.getMessage());
            } catch (JSONException e1) {
                return error(e1);
            }
        }
        context.getRequestScope().put("ajaxResponseModel", responseModel);
        return success();
    }

    /**
     * Returns the selected tenant's details, taking the sub-tenant count from the session map left
     * by next. A tenant that cannot be found raises IllegalArgumentException, which becomes an
     * unexpected-exception response.
     */
    public Event getDetails(RequestContext context) {
        String responseModel;

        try {
            State state = getState(context);
            String tenantId = state.getSelectedEntity();
            @SuppressWarnings("unchecked")
            Map<String, Integer> tenantsCountMap = (Map<String, Integer>) getSession(context).get(ATTRIBUTE_TENANTS_COUNT_MAP);

            Tenant tenant = tenantService.getTenant(null, tenantId);
            if(tenant == null){
                throw new IllegalArgumentException("Cannot find user with id : " + tenantId);
            }

            // The count is 0 when next has stored no map or the tenant was not on that page; for
            // example, if next stored {"org1": 3}, selecting org1 shows 3 and selecting org2 shows
            // 0.
            TenantWrapper wrapper = tenantsCountMap != null && tenantsCountMap.containsKey(tenant.getId()) ?
                    new TenantWrapper(tenant, tenantsCountMap.get(tenant.getId())) :
                    new TenantWrapper(tenant, 0);

            JSONObject tenantJson = getTenantJSONHelper().convertTenantToJson(wrapper, null);
            responseModel = jsonHelper.createDataResponseModel(tenantJson);
        } catch (Exception e) {
            try {
                responseModel = createUnexpectedExceptionResponseModel(e.getMessage());
            } catch (JSONException e1) {
                return error(e1);
            }
        }
        context.getRequestScope().put("ajaxResponseModel", responseModel);
        return success();
    }

    /**
     * Reports how many users and roles the selected tenant has, counted in the current execution
     * context; with no selected entity it throws, which gives an unexpected-exception response.
     */
    public Event nextAssigned(RequestContext context) {
        String responseModel;
        try {
            ExecutionContext exContext = JasperServerUtil.getExecutionContext(context);
            State state = getState(context);
            String tenantId = state.getSelectedEntity();
            if (tenantId == null) {
                throw new IllegalArgumentException("Tenant ID is undefined.");
            }
            JSONObject json = getTenantJSONHelper().createAssignedResponseJson(tenantService.getNumberOfUsers(exContext, tenantId), tenantService.getNumberOfRoles(exContext, tenantId));
            responseModel = jsonHelper.createDataResponseModel(json);
        } catch (Exception e) {
            try {
                responseModel = createUnexpectedExceptionResponseModel(e.getMessage());
            } catch (JSONException e1) {
                return error(e1);
            }
        }
        context.getRequestScope().put("ajaxResponseModel", responseModel);
        return success();
    }

    /**
     * Returns success without storing any ajaxResponseModel, so this step gives the view no data.
     */
    public Event nextAvailable(RequestContext context) {
        return success();
    }

    /**
     * Deletes the selected tenant through managerService inside an audit event. The success model
     * is built before the deletion, so a JSON failure returns an error event without deleting
     * anything.
     */
    public Event delete(RequestContext context) {
        String responseModel;
        try {
            responseModel = jsonHelper.createSuccessResponseModel();
        } catch (JSONException e) {
            return error(e);
        }
        try {
            State state = getState(context);
            String tenantId = state.getSelectedEntity();
            // An empty id is rejected before any audit event is opened.
            if (tenantId.length() <= 0) {
                throw new IllegalArgumentException(" Tenant ID is empty.");
            }
            createAuditEvent("deleteOrganization");
            managerService.delete(JasperServerUtil.getExecutionContext(context), tenantId);
            closeAuditEvent("deleteOrganization");
        } catch (Exception e) {
            try {
                responseModel = createUnexpectedExceptionResponseModel(e.getMessage());
            } catch (JSONException e1) {
                return error(e1);
            }
        }
        context.getRequestScope().put("ajaxResponseModel", responseModel);
        return success();
    }

    /**
     * Deletes every tenant whose id is in the entity list sent with the request, in one
     * managerService call.
     */
    public Event deleteAll(RequestContext context) {
        String responseModel;
        try {
            responseModel = jsonHelper.createSuccessResponseModel();
        } catch (JSONException e) {
            return error(e);
        }
        try {
            List<String> tenantIdList = (List<String>) getEntities(context);
            // An empty list is rejected before the audit event starts.
            if (tenantIdList.size() <= 0) {
                throw new IllegalArgumentException("Id list is empty.");
            }
            createAuditEvent("deleteOrganizations");
            managerService.deleteAll(JasperServerUtil.getExecutionContext(context), tenantIdList);
            closeAuditEvent("deleteOrganizations");
        } catch (Exception e) {
            try {
                responseModel = createUnexpectedExceptionResponseModel(e.getMessage());
            } catch (JSONException e1) {
                return error(e1);
            }
        }
        context.getRequestScope().put("ajaxResponseModel", responseModel);
        return success();
    }

    /**
     * Builds a Tenant from the JSON in the "entity" parameter and creates it. A missing or empty
     * parameter, a conversion failure or a validation failure in managerService each turns into an
     * unexpected-exception response.
     */
    public Event create(RequestContext context) {
        String responseModel;
        try {
            responseModel = jsonHelper.createSuccessResponseModel();
        } catch (JSONException e) {
            return error(e);
        }
        try {
            String tenantJson = getParameter(context, "entity");
            if (tenantJson == null || tenantJson.length() <= 0) {
                throw new IllegalAccessException("Error when creating tenant.");
            }
            Tenant tenantInfo = getTenantJSONHelper().convertJsonToTenant(tenantJson);
            createAuditEvent("createOrganization");
            managerService.create(JasperServerUtil.getExecutionContext(context), tenantInfo);
            closeAuditEvent("createOrganization");
        }catch (Exception e) {
            try {
                responseModel = createUnexpectedExceptionResponseModel(e.getMessage());
            } catch (JSONException e1) {
                return error(e1);
            }
        }
        context.getRequestScope().put("ajaxResponseModel", responseModel);
        return success();
    }

    /**
     * Checks a typed id for the new-organization form: the name is normalized by prepareId and
     * passed to tenantService.getUniqueTenantId. The exist flag is true exactly when the returned
     * id differs from the prepared one, and the returned id is sent along with it.
     */
    public Event exist(RequestContext context) {
        String tenantId = getParameter(context, "entityName");
        String responseModel;
        try {
            String preparedId = prepareId(tenantId);
            String uniqueId = tenantService.getUniqueTenantId(preparedId);
            JSONObject existJson = getTenantJSONHelper().createExistJson(!uniqueId.equals(preparedId), uniqueId);
            responseModel = jsonHelper.createDataResponseModel(existJson);
        } catch (Exception e) {
            try {
                responseModel = createUnexpectedExceptionResponseModel(e.getMessage());
            } catch (JSONException e1) {
                return error(e1);
            }
        }
        context.getRequestScope().put("ajaxResponseModel", responseModel);
        return success();
    }

    /**
     * Checks an alias against existing tenants. If a tenant with the prepared id exists and the
     * prepared alias equals that tenant's own alias or its own id, both lowercased, no conflict is
     * reported and the value sent is empty, so a tenant keeping its own alias is not flagged.
     * Otherwise the same comparison as in exist is made against getUniqueTenantAlias.
     */
    public Event aliasExist(RequestContext context) {
        String tenantId = getParameter(context, "entityName");
        String alias = getParameter(context, PARAMETER_ALIAS);
        String responseModel;
        try {
            String preparedId = prepareId(tenantId);
            String preparedAlias = prepareAlias(alias);
            ExecutionContext exContext = JasperServerUtil.getExecutionContext(context);
            Tenant tenant = tenantService.getTenant(exContext, preparedId);
            JSONObject existJson;
            if (tenant != null && preparedAlias.equals(tenant.getAlias().toLowerCase())) {
                existJson = getTenantJSONHelper().createAliasExistJson(false, "");
            } else if (tenant != null && preparedAlias.equals(tenant.getId().toLowerCase())) {
                existJson = getTenantJSONHelper().createAliasExistJson(false, "");
            } else {
                String uniqueAlias = tenantService.getUniqueTenantAlias(preparedAlias);
                existJson = getTenantJSONHelper().createAliasExistJson(!uniqueAlias.equals(preparedAlias), uniqueAlias);
            }
            responseModel = jsonHelper.createDataResponseModel(existJson);
        } catch (Exception e) {
            try {
                responseModel = createUnexpectedExceptionResponseModel(e.getMessage());
            } catch (JSONException e1) {
                return error(e1);
            }
        }
        context.getRequestScope().put("ajaxResponseModel", responseModel);
        return success();
    }

    /**
     * Turns every match of the configured id pattern, used as a regular expression, into an
     * underscore and then lowercases the result; if the pattern matched spaces, "My Org" would
     * become "my_org". A null tenantId throws NullPointerException, which the callers catch and
     * report.
     */
    protected String prepareId(String tenantId) {
        return tenantId.replaceAll(configuration.getTenantIdNotSupportedSymbols(), "_").toLowerCase();
    }

    /**
     * Uses the id pattern rather than the name pattern, so aliases are normalized exactly like
     * ids.
     */
    protected String prepareAlias(String alias) {
        return  alias.replaceAll(configuration.getTenantIdNotSupportedSymbols(), "_").toLowerCase();
    }

    /**
     * Updates the tenant described by the "entity" parameter. An absent or empty parameter updates
     * nothing and still returns the success model, while a tenant whose id is blank after trimming
     * is rejected. A JSONException while building the error model is not caught here and
     * propagates out of the method.
     */
    public Event update(RequestContext context) throws Exception {
        String responseModel;

        try {
            responseModel = jsonHelper.createSuccessResponseModel();
        } catch (JSONException e) {
            return error(e);
        }

        try {
            String tenantJson = getParameter(context, "entity");
            if (tenantJson != null && tenantJson.length() > 0) {
                Tenant tenantInfo = getTenantJSONHelper().convertJsonToTenant(tenantJson);
                if (tenantInfo != null && tenantInfo.getId().trim().length() > 0) {
                    createAuditEvent("updateOrganization");
                    managerService.update(JasperServerUtil.getExecutionContext(context), tenantInfo);
                    closeAuditEvent("updateOrganization");
                } else {
                    throw new IllegalArgumentException("Error when updating tenant details.");
                }
            }
        } catch (Exception e) {
            responseModel = createUnexpectedExceptionResponseModel(e.getMessage());
        }
        context.getRequestScope().put("ajaxResponseModel", responseModel);
        return success();
    }

}
