/*
 * Resolves which organization an externally authenticated user belongs to, makes sure it exists,
 * and stores its id in ProcessorData under EXTERNAL_JRS_USER_TENANT_ID, the key
 * MTExternalUserSetupProcessor reads when it loads the user. process takes the name from the
 * loaded details under "tenantid", then from a value already in ProcessorData, and finally from
 * the default tenant or defaultOrganization. When the external user details carry a parent
 * hierarchy, each level is found or created under the previous one before the user's own
 * organization is placed under the last level. External names are first translated through
 * organizationMap and then have unsupported symbols replaced by "_" to form the organization id.
 */
package com.brirenex.jasperserver.multipleTenancy.security.externalAuth.processors;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.util.StaticExecutionContextProvider;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.security.externalAuth.ExternalUserDetails;
import com.brirenex.jasperserver.api.security.externalAuth.processors.ProcessorData;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.userdetails.UserDetails;

public class MTExternalTenantSetupProcessor extends MTAbstractExternalProcessor {
    private final static Logger logger = LogManager.getLogger(MTExternalTenantSetupProcessor.class);

    /**
     * Key in the EXTERNAL_LOADED_DETAILS map whose value is the user's external organization name.
     */
    public static final String TENANT_ID_DETAILS_KEY = "tenantid";

    /**
     * Organization name used only when the service reports no default tenant; null or empty means
     * no organization is assigned in that case.
     */
    private String defaultOrganization;
    /**
     * Parent of the first level of an external hierarchy; null or empty falls back to
     * "organizations". Single organizations without a hierarchy are still placed under
     * "organizations".
     */
    private String rootOrganizationId;

    /**
     * Regex of symbols that are not allowed in JRS organization ids - like #, $, -, etc.
     * Every match in an organization name is replaced with "_" to build the organization id.
     * Where external organization names contain such symbols, organization name translations
     * may be used instead (see organizationMap attribute).
     */
    private String tenantIdNotSupportedSymbols = "[~!\\+\\-#\\$%\\^\\|\\s]";

    /**
     *  used for mapping  external org names (that could contain symbols that are not allowed in org id). Example:
     *  <entry key="acme.example" value="acme_example"/>
     *
     */
    private Map<String, String> organizationMap = new HashMap<String, String>();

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

    public void setTenantIdNotSupportedSymbols(String tenantIdNotSupportedSymbols) {
        this.tenantIdNotSupportedSymbols = tenantIdNotSupportedSymbols;
    }



    /**
     * Order matters: the loaded-details value wins over an id already stored in ProcessorData, and
     * only a missing or blank result falls back to the default tenant. The resolved id, possibly
     * null, overwrites the stored one.
     */
    public void process() {
        ProcessorData processorData = ProcessorData.getInstance();
        UserDetails externalUserDetails = (UserDetails)processorData.getData(ProcessorData.Key.EXTERNAL_AUTH_DETAILS);

        Map<String, Object> loadedDetails = (Map<String, Object>)processorData.getData(ProcessorData.Key.EXTERNAL_LOADED_DETAILS);
        if (logger.isDebugEnabled())
            logger.debug("EXTERNAL_LOADED_DETAILS : " + (loadedDetails != null? loadedDetails.size():"null"));
        String tenantId = loadedDetails != null? (String) loadedDetails.get(TENANT_ID_DETAILS_KEY):null;
        if (logger.isDebugEnabled())
            logger.debug("tenantSetupProcessor tenantId from details: " + tenantId);
        tenantId = tenantId != null? tenantId: (String) processorData.getData(ProcessorData.Key.EXTERNAL_JRS_USER_TENANT_ID);
        if (logger.isDebugEnabled())
            logger.debug("Tenant Id in TenantSetupProcessor: " + tenantId);
        if (tenantId == null || tenantId.trim().isEmpty()) {
            tenantId = obtainDefaultTenantId();
        }
        else
           {

            // The root name itself, in any letter case, is never created as a tenant; null is
            // stored instead.
            if (tenantId.equalsIgnoreCase("organizations"))
                tenantId = null;
            else
            {
                String parentTenantId = null;
                if (externalUserDetails != null && externalUserDetails instanceof ExternalUserDetails)
                {
                    Map<String, Object> addlDetailsMap = ((ExternalUserDetails)externalUserDetails).getAdditionalDetailsMap();
                    // The list is expected top-down; findOrCreateTenantHierarchy nests each entry
                    // under the previous one and returns the deepest id, which becomes the parent
                    // of the user's organization.
                    List<String> parentTenantHierarchy = (List<String>)addlDetailsMap.get("PARENT_TENANT_HIERARCHY_MAP_KEY");
                    if (parentTenantHierarchy != null && parentTenantHierarchy.size() > 0)
                        parentTenantId = findOrCreateTenantHierarchy(parentTenantHierarchy);
                }
                tenantId = findOrCreateTenant(tenantId, parentTenantId);
            }
        }
        processorData.addData(ProcessorData.Key.EXTERNAL_JRS_USER_TENANT_ID, tenantId);

    }

    /**
     * Prefers the default tenant known to the service; otherwise finds or creates
     * defaultOrganization under "organizations"; otherwise returns null.
     */
    protected String obtainDefaultTenantId() {
        ExecutionContext executionContext = StaticExecutionContextProvider.getExecutionContext();
        Tenant defaultTenant = (Tenant) getMultiTenancyService().executeCommand(new MultiTenancyService.Command() {

            @Override
            public Object execute(MultiTenancyService.ServiceOperations service) {
                return service.getDefaultTenant(executionContext);
            }
        });
        if (defaultTenant != null)
            return defaultTenant.getId();
        else if (defaultOrganization != null && defaultOrganization.length() > 0)
            return findOrCreateTenant(defaultOrganization);
        else
            return null;
    }

    protected String findOrCreateTenant(String tenantId) {
        return findOrCreateTenant(tenantId, null);
    }

    /**
     * Example with the default symbol pattern and no mapping: "Sales Dept#1" becomes id
     * "Sales_Dept_1" with label "Sales Dept#1"; if no tenant has that id it is created under the
     * parent, else the existing id is returned.
     */
    protected String findOrCreateTenant(String tenantId, String parentTenantId) {
        //without a parent, the tenant goes under the root tenant "organizations"
        if (parentTenantId == null || parentTenantId.trim().length() == 0) {
            parentTenantId = "organizations";
        }
        ExecutionContext executionContext = StaticExecutionContextProvider.getExecutionContext();

        // The mapping lookup uses the raw external name, so organizationMap keys must match names
        // before symbol replacement.
        final String tenantName = convertOrgName(tenantId); //if mapping provided, use mapped name
        final String tId = tenantName.replaceAll(tenantIdNotSupportedSymbols, "_");//protection against characters in the string
        Tenant tenant = (Tenant) getMultiTenancyService().executeCommand(new MultiTenancyService.Command() {
            @Override
            public Object execute(MultiTenancyService.ServiceOperations service) {
                return service.getTenant(executionContext, tId);
            }
        });
        // Creation goes through createOrganization, so a newly created tenant also gets the
        // configured setup users; its description is empty.
        if (tenant == null)
            return createOrganization(parentTenantId, tId, tenantName, "");
        else
        {
            // A parent mismatch is only logged: the existing tenant is returned as is and is not
            // moved. A tenant whose stored parent id is null always triggers this warning.
            if (!parentTenantId.equalsIgnoreCase(tenant.getParentId()))
            {
                if (logger.isEnabled(Level.WARN))
                {
                    UserDetails userDetails = (UserDetails) ProcessorData.getInstance().getData(ProcessorData.Key.EXTERNAL_AUTH_DETAILS);
                    logger.warn("User "
                            + (userDetails != null? userDetails.getUsername() : "-")
                            + " tenant " + tenantId
                            + " was found to have " + tenant.getParentId()
                            + " in the database, whereas the suggested parent " + " organization is " + parentTenantId + ". "
                            + " The existing database hierarchy does not match "
                            + " the organization hierarchy presented during the external authentication.");
                }
            }
            return tenant.getId();
        }
    }

    /**
     * Returns the mapped name when organizationMap has an entry for the name, else the name
     * unchanged.
     */
    protected String convertOrgName(String tenantId) {
        String convertedTenantId = organizationMap.get(tenantId);
        return convertedTenantId != null? convertedTenantId : tenantId;
    }

    /**
     * Example with rootOrganizationId unset: ["emea", "sales"] finds or creates "emea" under
     * "organizations", then "sales" under "emea", and returns the id of "sales". An empty or null
     * list returns the default tenant id instead.
     */
    protected String findOrCreateTenantHierarchy(List<String> tenantHierarchyList) {
        if (tenantHierarchyList == null || tenantHierarchyList.isEmpty())
            return obtainDefaultTenantId();
        String parentTenantId =
            (this.rootOrganizationId != null && this.rootOrganizationId.length() > 0)?
                    this.rootOrganizationId: "organizations";
        List<String> newHierarchyList = new ArrayList<String>(tenantHierarchyList.size());
        for (String tenantId: tenantHierarchyList) {
            parentTenantId = findOrCreateTenant(tenantId, parentTenantId);
            newHierarchyList.add(parentTenantId);
        }
        // The caller's list is overwritten in place, so afterwards it holds resolved organization
        // ids instead of external names.
        tenantHierarchyList.clear();
        tenantHierarchyList.addAll(newHierarchyList);
        return parentTenantId;
    }
}
