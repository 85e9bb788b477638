/*
 * Resolves which organization an externally authenticated user belongs to, and creates
 * organizations that do not exist yet. process reads the entries stored in ProcessorData and
 * prefers the "tenantid" entry of the loaded details row over the previously stored tenant id. It
 * can also build a parent hierarchy from the user's additional details, then writes the resolved
 * id back under EXTERNAL_JRS_USER_TENANT_ID. Names are mapped through organizationMap and
 * unsupported characters are replaced with underscores before lookup, and missing tenants are
 * created through createOrganization. When no tenant is given, the service's default tenant or
 * defaultOrganization is used.
 */
package com.brirenex.jasperserver.multipleTenancy.security.externalAuth.processors;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.security.externalAuth.ExternalUserDetails;
import com.brirenex.jasperserver.api.security.externalAuth.processors.ProcessorData;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyService;
import com.brirenex.jasperserver.war.common.JasperServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * This is the JavaBean object that contains the necessary properties and
 * methods where all user processing work is done.
 *
 */
public class MTExternalTenantSetupProcessor extends MTAbstractExternalProcessor {
    
    private static final Logger logger = LogManager.getLogger(MTExternalTenantSetupProcessor.class);
    /**
     * This is the key of the tenant entry in the loaded details row.
     */
    public static final String TENANT_ID_DETAILS_KEY = "tenantid";
    private String defaultOrganization;
    /**
     * The first parent for a hierarchy. When it is unset or empty, "organizations" is used.
     */
    private String rootOrganizationId;
    // unsupported characters: ~ ! + - # $ % ^ | and whitespace
    private String tenantIdNotSupportedSymbols = "[~!\\+\\-#\\$%\\^\\|\\s]";

    /**
     * Keys are external organization names and values are local names. A miss leaves the name
     * unchanged.
     */
    private Map<String,String> organizationMap = new HashMap<String,String>();

    public String getDefaultOrganization() {
        return defaultOrganization;
    }

    public void setDefaultOrganization(String defaultOrganization) {
        this.defaultOrganization = defaultOrganization;
    }

    public String getRootOrganizationId() {
        return rootOrganizationId;
    }

    public void setRootOrganizationId(String rootOrganizationId) {
        this.rootOrganizationId = rootOrganizationId;
    }

    public Map<String, String> getOrganizationMap() {
        return organizationMap;
    }

    public void setOrganizationMap(Map<String, String> organizationMap) {
        this.organizationMap = organizationMap;
    }

    public String getTenantIdNotSupportedSymbols() {
        return tenantIdNotSupportedSymbols;
    }

    public void setTenantIdNotSupportedSymbols(String tenantIdNotSupportedChars) {
        this.tenantIdNotSupportedSymbols = tenantIdNotSupportedChars;
    }

    /**
     * <p/>
     * The 'process' method is the main bootstrap for the processor to start
     * doing work.
     */
    public void process() {

        ProcessorData processorData = ProcessorData.getInstance();

        UserDetails externalUserDetails = (UserDetails) processorData
                .getData(ProcessorData.Key.EXTERNAL_AUTH_DETAILS);

        // get the loaded user details
        Map<String, Object> loadedDetails = (Map<String, Object>) processorData
                .getData(ProcessorData.Key.EXTERNAL_LOADED_DETAILS);

        if (logger.isDebugEnabled())
            logger.debug("EXTERNAL_LOADED_DETAILS : " + (loadedDetails != null? loadedDetails.size():"null"));

        // The cast assumes the value under this key is a String.
        String tenantId = loadedDetails != null? (String) loadedDetails.get(TENANT_ID_DETAILS_KEY) : null;
        if (logger.isDebugEnabled()) logger.debug("tenantSetupProcessor tenantId from details: "+tenantId);

        // The tenant id from the loaded row takes precedence over the one already in
        // ProcessorData.
        tenantId = tenantId != null ? tenantId : (String) processorData.getData(ProcessorData.Key.EXTERNAL_JRS_USER_TENANT_ID);
        if (logger.isDebugEnabled()) logger.debug("Tenant Id in TenantSetupProcessor: "+tenantId);
        if(tenantId!=null && !tenantId.trim().isEmpty()) {
            // treat 'organizations' id as reserved for top-level organizations
            if(tenantId.equalsIgnoreCase("organizations")) tenantId=null;
            else {
                String parentTenantId = null;

                // The parent hierarchy is read only from ExternalUserDetails. The list is resolved
                // top-down, and its last id becomes the parent of this tenant.
                if (externalUserDetails != null && externalUserDetails instanceof ExternalUserDetails) {
                    Map<String, Object> addlDetailsMap = ((ExternalUserDetails)externalUserDetails).getAdditionalDetailsMap();
                    List<String> parentTenantHierarchy = (List<String>) addlDetailsMap.get("PARENT_TENANT_HIERARCHY_MAP_KEY");

                    if (parentTenantHierarchy != null && parentTenantHierarchy.size() > 0) {
                        // The list is rewritten in place with the resolved ids, so the user's
                        // additional details then hold local tenant ids.
                        parentTenantId = findOrCreateTenantHierarchy(parentTenantHierarchy);
                    }

                }
                tenantId = findOrCreateTenant(tenantId, parentTenantId);
            }
        } else { // tenantId is not provided, need to set defaultOrganization here
            // This branch is reached for a null or blank tenant id.
            tenantId = obtainDefaultTenantId();

        }
        // Add the translated tenant to the processor data
        processorData.addData(ProcessorData.Key.EXTERNAL_JRS_USER_TENANT_ID,
                tenantId);
    }

    protected String obtainDefaultTenantId() {
        final ExecutionContext executionContext = JasperServerUtil.getExecutionContext();
        // The service's default tenant takes precedence over the defaultOrganization setting.
        Tenant defaultTenant = (Tenant) getMultiTenancyService().executeCommand(new MultiTenancyService.Command(){
            public Object execute(MultiTenancyService.ServiceOperations service) {
                return service.getDefaultTenant(executionContext);
            }
        });
        if (defaultTenant != null) return defaultTenant.getId();

        // resolve tenant id from defaultOrganization setting
        if(defaultOrganization!=null && defaultOrganization.length()>0)
            return findOrCreateTenant(defaultOrganization);
        return null;// returning null returns the default (organization) tenant
    }

    /**
     * Finds the tenant, or creates it as a top-level tenant if it is unable
     * to be found.
     */
    protected String findOrCreateTenant(String tenantId) {
        return findOrCreateTenant(tenantId, null);
    }

    protected String findOrCreateTenant(final String tenantId, String parentTenantId) {
        // A null or blank parent becomes "organizations", so findOrCreateTenant("x") places x at
        // the top level.
        if(parentTenantId == null || parentTenantId.trim().length() == 0) // default to top-level organizations
            parentTenantId = "organizations";

        final ExecutionContext executionContext = JasperServerUtil.getExecutionContext();
        String tenantName = convertOrgName(tenantId);
        // For example, "Sales-EU West", with no map entry, becomes the id "Sales_EU_West". The
        // created tenant's label keeps the unsanitised name.
        final String tId = tenantName.replaceAll(tenantIdNotSupportedSymbols,"_");
        final Tenant tenant = (Tenant) getMultiTenancyService().executeCommand(new MultiTenancyService.Command(){
            public Object execute(MultiTenancyService.ServiceOperations service) {
                return service.getTenant(executionContext, tId);
            }
        });

        // An existing tenant is returned even when its parent differs; only a warning is logged in
        // that case.
        if (tenant == null) {
            return createOrganization(parentTenantId, tId,tenantName, "");
        } else {
            // A null parent on the stored tenant never matches, so it also triggers the warning.
            if (!parentTenantId.equalsIgnoreCase(tenant.getParentId())) {
                if (logger.isEnabledFor(Level.WARN)) {
                    UserDetails userDetails = (UserDetails) ProcessorData
                            .getInstance().getData(ProcessorData.Key.EXTERNAL_AUTH_DETAILS);
                    logger.warn(new StringBuilder().append("User ")
                            .append((userDetails != null) ? userDetails.getUsername() : "-")
                            .append(" tenant ").append(tenantId)
                            .append(" was found to have ")
                            .append(tenant.getParentId())
                            .append(" in the database, whereas the suggested parent ")
                            .append(" organization is ")
                            .append(parentTenantId)
                            .append(".  The existing database hierarchy does not match ")
                            .append(" the organization hierarchy presented during the external authentication.")
                            .toString());
                }
            }
            return tenant.getId();
        }
    }

    /**
     * Converts an external organization name into a local tenant id using the organization map.
     */
    protected String convertOrgName(String tenantId){
        // The lookup uses the raw external name, before unsupported characters are replaced.
        String convertedTenantId = organizationMap.get(tenantId);
        return convertedTenantId != null ? convertedTenantId : tenantId;
    }

    /**
     * Finds or creates the tenants of the hierarchy from top to bottom and
     * replaces the list entries with the resolved tenant ids.
     *
     * @return the id of the lowest-level tenant
     */
    protected String findOrCreateTenantHierarchy(List<String> tenantHierarchyList) {

        // A null or empty list falls back to the default tenant.
        if(tenantHierarchyList != null && !tenantHierarchyList.isEmpty()){
            // start from the root organization
            String parentTenantId = rootOrganizationId!=null && rootOrganizationId.length()>0? rootOrganizationId :"organizations";

            List<String> newHierarchyList = new ArrayList<String>(tenantHierarchyList.size());

            for (String tenantId : tenantHierarchyList) {
                // Each resolved id becomes the parent of the next entry. For example, ["A","B"]
                // with no root set puts A under "organizations" and B under A's id.
                parentTenantId = findOrCreateTenant(tenantId, parentTenantId);
                newHierarchyList.add(parentTenantId); // store id of resolved tenant in hierarchy list
            }
            // The caller's list must be modifiable, since its entries are replaced with the
            // resolved ids.
            tenantHierarchyList.clear();
            tenantHierarchyList.addAll(newHierarchyList);

            return parentTenantId;

        } else {
            return obtainDefaultTenantId();
        }
    }

}
