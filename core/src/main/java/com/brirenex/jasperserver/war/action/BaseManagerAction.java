/*
 * Base web-flow form action for the manager pages, keeping one State per flow in flow scope under
 * the key FLOW_STATE. getState creates that State on first use from the tenantId request
 * parameter, then on each call copies the text and entity parameters into it when they are sent.
 * getEntitiesAndUpdateState pages through an EntitiesListManager, moving the list state's index
 * forward by what each page returned. Helpers read request parameters, parse a JSON array of
 * entity names, build JSON error answers and wrap audit events, which are skipped when no audit
 * context is injected.
 */
package com.brirenex.jasperserver.war.action;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.springframework.webflow.action.FormAction;
import org.springframework.webflow.core.collection.SharedAttributeMap;
import org.springframework.webflow.execution.RequestContext;

import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.war.common.ConfigurationBean;
import com.brirenex.jasperserver.war.helper.JSONHelper;

/**
 * Base of the web-flow actions of the managers (users, roles, organizations): the list state
 * kept in flow scope, paging, request parameters and JSON answers.
 */
public class BaseManagerAction extends FormAction {

    public static final String FLOW_STATE = "managerState";

    protected TenantService tenantService;
    protected ConfigurationBean configuration;
    protected JSONHelper jsonHelper;
    protected AuditContext auditContext;

    /**
     * The state of a manager page: the organization shown, the selected entity and the list.
     */
    public static class State implements Serializable {

        private String tenantId;
        private String selectedEntity;
        /**
         * Created together with the State, so getEntitiesState never returns null.
         */
        private EntitiesListState entitiesState = new EntitiesListState();

        public String getTenantId() {
            return tenantId;
        }

        public void setTenantId(String tenantId) {
            this.tenantId = tenantId;
        }

        public String getSelectedEntity() {
            return selectedEntity;
        }

        public void setSelectedEntity(String selectedEntity) {
            this.selectedEntity = selectedEntity;
        }

        public EntitiesListState getEntitiesState() {
            return entitiesState;
        }
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public void setConfiguration(ConfigurationBean configuration) {
        this.configuration = configuration;
    }

    public void setJsonHelper(JSONHelper jsonHelper) {
        this.jsonHelper = jsonHelper;
    }

    public void setAuditContext(AuditContext auditContext) {
        this.auditContext = auditContext;
    }

    /**
     * Replaces any State already in flow scope; tenantId is null when the request has no such
     * parameter.
     */
    protected void initState(RequestContext context) {
        State state = new State();
        state.setTenantId(getParameter(context, "tenantId"));
        context.getFlowScope().put(FLOW_STATE, state);
    }

    protected State getState(RequestContext context) {
        State state = (State) context.getFlowScope().get(FLOW_STATE);
        // The first call in a flow makes the State; later calls find it in flow scope.
        if (state == null) {
            initState(context);
            state = (State) context.getFlowScope().get(FLOW_STATE);
        }
        String text = getParameter(context, "text");
        // Parameters are applied only when sent, so an absent text keeps the earlier search, while
        // an empty one is stored and replaces it.
        if (text != null) {
            state.getEntitiesState().setText(text);
        }
        String selected = getParameter(context, "entity");
        if (selected != null) {
            state.setSelectedEntity(selected);
        }
        return state;
    }

    protected List getEntitiesAndUpdateState(EntitiesListState state, int maxResults, EntitiesListManager manager) {
        // The count is read only for the first page; later pages reuse it, so it reflects the list
        // as it was when paging began.
        if (state.getResultIndex() == 0) {
            state.setResultsCount(manager.getResultsCount());
        }
        List results = manager.getResults(state.getResultIndex(), maxResults);
        // Advances by the number actually returned: index 0 with 20 results moves to 20, and a
        // short last page of 7 then moves 20 to 27.
        state.setResultIndex(state.getResultIndex() + results.size());
        return results;
    }

    protected SharedAttributeMap getSession(RequestContext context) {
        return context.getExternalContext().getSessionMap();
    }

    protected String getParameter(RequestContext context, String name) {
        return context.getRequestParameters().get(name);
    }

    /** The entity names sent as a JSON array in the "entities" parameter. */
    protected List getEntities(RequestContext context) throws JSONException {
        List<String> entities = new ArrayList<String>();
        String json = getParameter(context, "entities");
        // No parameter gives an empty list; a value that is not a JSON array makes the JSONArray
        // constructor throw JSONException.
        if (json != null) {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                entities.add(array.getString(i));
            }
        }
        return entities;
    }

    protected String createUnexpectedExceptionResponseModel(String message) throws JSONException {
        return jsonHelper.createErrorResponseModel(message);
    }

    protected void createAuditEvent(final String eventType) {
        // With no audit context injected, both audit helpers do nothing.
        if (auditContext != null) {
            auditContext.doInAuditContext(new AuditContext.AuditContextCallback() {
                public void execute() {
                    auditContext.createAuditEvent(eventType);
                }
            });
        }
    }

    protected void closeAuditEvent(String eventType) {
        if (auditContext != null) {
            // The context hands the callback an event for eventType, which the callback then
            // closes.
            auditContext.doInAuditContext(eventType, new AuditContext.AuditContextCallbackWithEvent() {
                public void execute(com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent auditEvent) {
                    auditContext.closeAuditEvent(auditEvent);
                }
            });
        }
    }
}
