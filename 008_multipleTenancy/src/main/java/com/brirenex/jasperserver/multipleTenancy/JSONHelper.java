/*
 * Converts tenants to and from org.json objects and builds the small JSON responses used around
 * tenant management: counts of assigned users and roles, a tenant list under "entities", and
 * existence checks for an id or an alias. Tenant-to-JSON goes through convertTenantToJson, which
 * picks fields from a fixed list. JSON-to-tenant fills a new TenantImpl using getPropertyIfHas
 * from the parent helper.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper extends com.brirenex.jasperserver.war.helper.JSONHelper{

    /**
     * These key names are shared by the tenant JSON written and read here; changing one changes
     * the format on both sides.
     */
    protected static final String TENANT_ID = "tenantId";
    protected static final String TENANT_NAME = "tenantName";
    protected static final String TENANT_ALIAS = "tenantAlias";
    protected static final String TENANT_DESC = "tenantDesc";
    protected static final String TENANT_URI = "tenantUri";
    protected static final String PARENT_ID = "parentId";
    protected static final String SUB_TENANT_COUNT = "subTenantCount";
    protected static final String USERS_COUNT = "usersCount";
    protected static final String ROLES_COUNT = "rolesCount";
    protected static final String UNIQUE_ID = "uniqueId";
    protected static final String UNIQUE_ALIAS = "uniqueAlias";


    public JSONHelper() {
    }

    public JSONObject createAssignedResponseJson(int users, int roles) throws Exception {
        JSONObject data = new JSONObject();
        data.put(USERS_COUNT, users);
        data.put(ROLES_COUNT, roles);
        return data;
    }

    public JSONObject createTenantsResponseJson(List tenants) throws Exception {
        JSONObject data = new JSONObject();
        // The list view carries only id, name, alias and sub-tenant count, and leaves out
        // description, URI and parent id.
        JSONArray array = convertTenantListToJson(tenants, new String[] {TENANT_ID, TENANT_NAME, TENANT_ALIAS, SUB_TENANT_COUNT});
        data.put("entities", array);
        return data;
    }

    public JSONObject createExistJson(boolean isExist, String uniqueId) throws JSONException {
        JSONObject isExistJson = new JSONObject();
        isExistJson.put("exist", isExist);
        isExistJson.put(UNIQUE_ID, uniqueId);
        return isExistJson;
    }

    public JSONObject createAliasExistJson(boolean isExist, String uniqueAlias) throws JSONException {
        JSONObject isExistJson = new JSONObject();
        isExistJson.put("exist", isExist);
        isExistJson.put(UNIQUE_ALIAS, uniqueAlias);
        return isExistJson;
    }

    /**
     * Each element is cast to Tenant, so a list holding anything else fails with
     * ClassCastException; an empty list gives an empty array.
     */
    public JSONArray convertTenantListToJson(List tenantList, String[] fields) throws Exception {
        JSONArray tenantListJson = new JSONArray();
        for (Object tenantObject : tenantList) {
            Tenant tenant = (Tenant) tenantObject;
            tenantListJson.put(convertTenantToJson(tenant, fields));
        }
        return tenantListJson;
    }

    public JSONObject convertTenantToJson(Tenant tenant, String [] fields) throws Exception{

        String tenantId     = tenant.getId();
        String tenantUri    = tenant.getTenantUri();
        // A missing name, alias or description becomes an empty string, while id, URI and parent
        // id may stay null. org.json removes a key whose put value is null, so those keys can be
        // absent from the result.
        String tenantName   = tenant.getTenantName() != null ? tenant.getTenantName() : "";
        String tenantAlias  = tenant.getAlias() != null ? tenant.getAlias() : "";
        String tenantDesc   = tenant.getTenantDesc() != null ? tenant.getTenantDesc() : "";
        String parentId     = tenant.getParentId();
        // Only a TenantWrapper knows its sub-tenant count; any other Tenant reports 0.
        int    count        = tenant instanceof TenantWrapper ? ((TenantWrapper) tenant).getSubTenantsCount() : 0;

        String [] allTenantFields = {TENANT_ID, TENANT_NAME, TENANT_ALIAS, TENANT_DESC, TENANT_URI, PARENT_ID, SUB_TENANT_COUNT};
        Object [] allFieldValues = {tenantId, tenantName, tenantAlias, tenantDesc, tenantUri, parentId, count};

        // A null fields array selects all seven keys, and requested names that are not in
        // allTenantFields are ignored. For example, fields {tenantId, subTenantCount, foo} puts
        // only tenantId and subTenantCount.
        List convertFields = fields != null ? Arrays.asList(fields) : Arrays.asList(allTenantFields);

        JSONObject tenantJson = new JSONObject();

        for(int i=0; i<allTenantFields.length; i++) {
            String tField = allTenantFields[i];
            Object fieldValue = allFieldValues[i];

            if (convertFields.contains(tField)) tenantJson.put(tField, fieldValue);
        }

        return tenantJson;
    }

    /**
     * The string is parsed with JSONObject, which throws JSONException on malformed text, before
     * delegating.
     */
    public Tenant convertJsonToTenant(String json) throws Exception {
        return convertJsonToTenant(new JSONObject(json));
    }

    public Tenant convertJsonToTenant(JSONObject tenantJson) throws Exception {
        Tenant tenant = new TenantImpl();

        tenant.setId(getPropertyIfHas(tenantJson, TENANT_ID));
        tenant.setTenantName(getPropertyIfHas(tenantJson, TENANT_NAME));
        tenant.setAlias(getPropertyIfHas(tenantJson, TENANT_ALIAS));
        tenant.setTenantDesc(getPropertyIfHas(tenantJson, TENANT_DESC));
        tenant.setTenantUri(getPropertyIfHas(tenantJson, TENANT_URI));
        tenant.setParentId(getPropertyIfHas(tenantJson,PARENT_ID));

        return tenant;
    }
}
