/*
 * Spring Web Flow action behind the organization management screens: it reads request parameters,
 * calls the tenant, user-authority and multi-tenancy services, and answers most requests by
 * putting one string under the ajaxResponseModel request-scope key. That string is a small JSON
 * object, a tenant URI, a suggested id or alias, or the word OK or ERROR. Each handler that
 * returns an Event returns success(), so results reach the client only through that string or
 * through thrown exceptions. Create, update and delete run their service call inside a
 * MultiTenancyService.Command passed to executeCommand, with a named audit event opened before the
 * call and closed after it. Tenant ids and aliases are normalized before uniqueness checks:
 * characters matching a configured pattern become underscores and the text is lowercased.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.multipleTenancy.configuration.ConfigurationResolver;
import com.brirenex.jasperserver.multipleTenancy.configuration.NewUser;
import com.brirenex.jasperserver.war.common.ConfigurationBean;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.jasperserver.war.common.URIUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;
import org.springframework.webflow.action.FormAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class TenantAction extends FormAction {

    public  static final String CONFIGURATION = "configuration";
    public  static final String TENANT_ID = "tenantId";
    public  static final String DEFAULT_TENANT_URI = "defaultTenantUri";
    public  static final String TENANT_NAME_NOT_SUPPORTED_SYMBOLS = "tenantNameNotSupportedSymbols";
    public  static final String TENANT_ID_NOT_SUPPORTED_SYMBOLS = "tenantIdNotSupportedSymbols";
    public static final String AJAX_REPORT_MODEL = "ajaxResponseModel";  

	 
	/**
	 * Used for tenant lookups, tenant counts, sub-tenant lists and unique id and alias generation.
	 */
	private TenantService tenantService;
	private MultiTenancyService multiTenancyService;
	private UserAuthorityService userAuthorityService;
	 
    /**
     * Supplies the unsupported-symbol pattern that every id and alias normalization here passes to
     * String.replaceAll, so it is read as a regular expression, not as a literal list of
     * characters.
     */
    private ConfigurationBean configurationBean;
    /**
     * Provides the default users that createUsers adds to each newly created organization.
     */
    private DefaultMultiTenancyConfiguration mtConfiguration;

    private AuditContext auditContext;

	public TenantAction() {
    	
	}

	public TenantService getTenantService() {
		return tenantService;
	}

	public void setTenantService(TenantService tenantService) {
		this.tenantService = tenantService;
	}

	public UserAuthorityService getUserAuthorityService() {
		return userAuthorityService;
	}

	public void setUserAuthorityService(
			UserAuthorityService userAuthorityService) {
		this.userAuthorityService = userAuthorityService;
	}

    /**
     * Sets the configuration bean for this action.

     * @param configurationBean the configuration bean
     */
    public void setConfigurationBean(ConfigurationBean configurationBean) {
        this.configurationBean = configurationBean;
    }

    public void setMtConfiguration(DefaultMultiTenancyConfiguration mtConfiguration) {
        this.mtConfiguration = mtConfiguration;
    }

    public void setAuditContext(AuditContext auditContext) {
        this.auditContext = auditContext;
    }

    /**
     * Seeds flow scope once per flow: a JSON string of both symbol patterns for client-side
     * validation, the raw name pattern on its own, and the URI of the tenant named in the request,
     * or an empty string.
     */
    public Event initConfiguration(RequestContext context) throws Exception {
        JSONObject conf = new JSONObject();
        conf.put(TENANT_NAME_NOT_SUPPORTED_SYMBOLS, configurationBean.getTenantNameNotSupportedSymbols());
        conf.put(TENANT_ID_NOT_SUPPORTED_SYMBOLS, configurationBean.getTenantIdNotSupportedSymbols());
        context.getFlowScope().put(CONFIGURATION, conf.toString());
        context.getFlowScope().put(TENANT_NAME_NOT_SUPPORTED_SYMBOLS, configurationBean.getTenantNameNotSupportedSymbols());
        context.getFlowScope().put(DEFAULT_TENANT_URI, getTenantTreeUri(context));

        return success();
    }

    /**
     * Returns an empty string rather than null when the tenantId parameter is absent or names no
     * existing tenant, so flow scope always receives a string.
     */
    private String getTenantTreeUri(RequestContext context) {
        String tenantId = URIUtil.uriDecode(context.getRequestParameters().get(TENANT_ID));
        if(tenantId != null){
            Tenant aTenant = tenantService.getTenant(null, tenantId);
            if(aTenant != null){
                return aTenant.getTenantUri();
            }
        }
        return "";
    }

    /**
     * Opens a named audit event; addExceptionToAuditEvent and closeAuditEvent are later called
     * with the same name string to act on that event.
     */
    private void createAuditEvent(final String eventName){
        auditContext.doInAuditContext(new AuditContext.AuditContextCallback() {
            public void execute() {
                auditContext.createAuditEvent(eventName);
            }
        });
    }

    private void addExceptionToAuditEvent(final String eventName, final Exception e){
        auditContext.doInAuditContext(eventName, new AuditContext.AuditContextCallbackWithEvent() {
            public void execute(AuditEvent auditEvent) {
                auditContext.addPropertyToAuditEvent("exception", e, auditEvent);
            }
        });
    }

    private void closeAuditEvent(final String eventName){

        auditContext.doInAuditContext(eventName, new AuditContext.AuditContextCallbackWithEvent() {
            public void execute(AuditEvent auditEvent) {
                auditContext.closeAuditEvent(auditEvent);
            }
        });
    }

    /**
     * Builds a transient tenant from the arguments and hands it to the multi-tenancy service,
     * which creates the tenant and its default users in one command callback. Returns the URI of
     * the saved tenant. Any exception from the command propagates to the caller after the audit
     * event is closed.
     */
    protected String createOrganization(RequestContext context, final String parentTenantId, final String tenantId, final String tenantName, final String tenantDesc, final String tenantAlias){
        final Tenant tenantInfo = new TenantImpl();

        tenantInfo.setParentId(parentTenantId);
        tenantInfo.setId(tenantId);
        tenantInfo.setAlias(tenantAlias);
        tenantInfo.setTenantName(tenantName);
        tenantInfo.setTenantDesc(tenantDesc);
        // Opened before the command so that the finally block below can close it whether creation
        // succeeds or throws.
        createAuditEvent("createOrganization");
        final ExecutionContext executionContext = JasperServerUtil.getExecutionContext(context);
        Tenant tenant;
        try {
            tenant = (Tenant) multiTenancyService.executeCommand(new MultiTenancyService.Command() {
                public Object execute(MultiTenancyService.ServiceOperations service) {
                    Tenant savedTenant = service.createTenant(executionContext, tenantInfo, true);
                    // Uses the id of the tenant the service returned, so default users are
                    // attached to the stored organization.
                    createUsers(executionContext, service, savedTenant.getId());
                    return savedTenant;
                }
            });
        } finally {
            closeAuditEvent("createOrganization");
        }
        // Reached only when the command returned normally, so tenant is assigned here.
        return tenant.getTenantUri();
    }

    /**
     * Resolves each configured default user against the new tenant; entries the resolver returns
     * as null are skipped, and a null configuration list creates no users.
     */
    private void createUsers(ExecutionContext context, MultiTenancyService.ServiceOperations service, String tenantId) {
        List<NewUser> users = mtConfiguration.getTenantDefaultUsers();
        if (users != null) {
            for (int i = 0; i < users.size(); i++) {
                User aUser = ConfigurationResolver.resolveUser(userAuthorityService, users.get(i), tenantId);
                if (aUser != null) {
                    service.createUser(context, aUser);
                }
            }
        }
    }

    /**
     * Returns success without reading the context or querying any service.
     */
    public Event hasChildrenTenant(RequestContext context){
		return success();
	}

    /**
     * Retrieves total number of tenants available in the system
     *
     * @return total number of tenants in the system
     */
    public int numberOfTenants() {
        return tenantService.getNumberOfTenants(null);
    }

    /**
     * Retrieves total number of users available in the system
     *
     * @return total number of users in the system
     */
    public int numberOfUsers(){
        // Passes an empty tenant set, unlike the per-tenant overload below, which passes the set
        // from getTenantsCriteriaSet.
        return userAuthorityService.getTenantUsersCount(null, new HashSet(),null);
    }

    /**
     * Retrieves total number of roles available in the system
     *
     * @return total number of roles in the system
     */
    public int numberOfRoles(){
        return userAuthorityService.getTenantRolesCount(null, new HashSet(),null);
    }

    /**
     * Retrieves total number of users available in the tenant
     *
     * @param tenantId tenant Id
     *
     * @return total number of users in the tenant
     */
    public int numberOfUsers(String tenantId) {
		return userAuthorityService.getTenantUsersCount(null,getTenantsCriteriaSet(tenantId),null);
	}
    
    /**
     * Retrieves total number of roles available in the tenant
     *
     * @param tenantId tenant Id
     *
     * @return total number of roles in the tenant
     */
    public int numberOfRoles(String tenantId) {
    	return userAuthorityService.getTenantRolesCount(null,getTenantsCriteriaSet(tenantId),null);
	}
    
    /**
     * Returns null for a null tenantId; otherwise returns the id plus the ids of every sub-tenant
     * the service lists. For example, "a" with sub-tenants "b" and "c" gives {a, b, c}, so counts
     * include nested organizations.
     */
    private Set getTenantsCriteriaSet(String tenantId) {
		Set tenantIdSet =  null;
    	if (tenantId != null) {
    		tenantIdSet = new HashSet();
    		tenantIdSet.add(tenantId);
    		List allTenants = getTenantService().getAllSubTenantList(null, tenantId);
    		if (allTenants != null) {
    			Iterator it = allTenants.iterator();
    			while (it.hasNext()) {
    				Tenant tenant = (Tenant) it.next();
    				tenantIdSet.add(tenant.getId());
    			}
    		}
    	}
		return tenantIdSet;
	}
    
    /**
     * Writes counts as quoted strings, for example {"nTenants" : "3","nUsers" : "10","nRoles" :
     * "4"}; the client must parse them as numbers.
     */
    public Event getTenantUsage(RequestContext context){
		int nTenants = numberOfTenants();
		int nUsers   = numberOfUsers();
		int nRoles   = numberOfRoles();
	
		StringBuffer sb = new StringBuffer();
    	sb.append('{');
    	sb.append("\"nTenants\" : \"" + nTenants + "\"");
    	sb.append(",\"nUsers\" : \"" + nUsers + "\"");
    	sb.append(",\"nRoles\" : \"" + nRoles + "\"");
    	sb.append('}');
		context.getRequestScope().put(AJAX_REPORT_MODEL, sb.toString());

		return success();
	      	
    }

    /**
     * Puts ERROR in the response when no tenant matches the id. Otherwise it builds a JSON object
     * whose string values are JavaScript-escaped so quotes and backslashes cannot break the
     * literal.
     */
    public Event getTenantInfo(RequestContext context) {
        String tenantId = context.getRequestParameters().get(TENANT_ID);
        Tenant aTenant = tenantService.getTenant(null, tenantId);
        if (aTenant == null) {
            context.getRequestScope().put(AJAX_REPORT_MODEL, "ERROR");
            return success();
        }
        // A null description becomes an empty string, so both description fields below are always
        // present.
        String desc = aTenant.getTenantDesc() != null ? aTenant.getTenantDesc() : "";
        StringBuffer sb = new StringBuffer();
        sb.append('{');
        sb.append("\"tenantName\" : \"" + escapeJavaScript(aTenant.getTenantName()) + "\"");
        // HTML escaping runs before newlines become <br/>, so the inserted tags survive while any
        // markup typed by the user is shown as text. JavaScript escaping comes last to protect the
        // JSON string.
        sb.append(",\"tenantDesc\" : \"" + escapeJavaScript(escapeLineBreaks(escapeHtml(desc))) + "\"");
        // Kept free of HTML escaping and line-break tags so an edit form can show the description
        // exactly as stored.
        sb.append(",\"updateTenantDesc\" : \"" + escapeJavaScript(desc) + "\"");
        sb.append(",\"tenantNote\" : \"" + escapeJavaScript(aTenant.getTenantNote()) + "\"");
        sb.append(",\"tenantAlias\" : \"" + escapeJavaScript(aTenant.getAlias()) + "\"");
        sb.append(",\"tenantId\" : \"" + escapeJavaScript(aTenant.getId()) + "\"");
        sb.append('}');
        context.getRequestScope().put(AJAX_REPORT_MODEL, sb.toString());

        return success();
    }

    private String escapeJavaScript(String s){
        return StringEscapeUtils.escapeJavaScript(s);
    }

    private String escapeHtml(String s){
        return StringEscapeUtils.escapeHtml(s);
    }

    /**
     * Null passes through unchanged; only \n is replaced, so a \r in a CRLF pair stays in the
     * text.
     */
    private String escapeLineBreaks(String s){
        if (s != null)
          return s.replaceAll("\n", "<br/>");
        else
          return s;
    }
    
    /**
     * Counts cover the given tenant and all of its sub-tenants, because both counters use
     * getTenantsCriteriaSet.
     */
    public Event getTenantUserAndRoleCounts(RequestContext context){
    	String tenantId = null;
        try {
			// UTF-8 is a charset every Java platform must support, so the empty catch is not
			// reached in practice.
			tenantId = URLDecoder.decode(context.getRequestParameters().get(TENANT_ID),"UTF-8");
		} catch (UnsupportedEncodingException ignored) {
    	}
       

		StringBuffer sb = new StringBuffer();
    	sb.append('{');
    	sb.append("\"nUsers\" : \"" + numberOfUsers(tenantId) + "\"");
    	sb.append(",\"nRoles\" : \"" + numberOfRoles(tenantId) + "\"");
    	sb.append('}');

		context.getRequestScope().put(AJAX_REPORT_MODEL, sb.toString());

    	return success();
	}
    
    /**
     * Response becomes OK only when the update command returns normally; an exception propagates
     * after the audit event is closed.
     */
    public Event updateTenant(RequestContext context){
        final String tenantAlias     = context.getRequestParameters().get("tenantAlias");
        final String tenantId        = context.getRequestParameters().get(TENANT_ID);
        final String tenantName      = context.getRequestParameters().get("tenantName");
        final String tenantDesc      = context.getRequestParameters().get("tenantDesc");
        final Tenant tenantInfo = new TenantImpl();
        tenantInfo.setId(tenantId);
        tenantInfo.setAlias(tenantAlias);
        tenantInfo.setTenantName(tenantName);
        tenantInfo.setTenantDesc(tenantDesc);
        createAuditEvent("updateOrganization");
        final ExecutionContext executionContext = JasperServerUtil.getExecutionContext(context);
        try {
            multiTenancyService.executeCommand(new MultiTenancyService.Command() {
                public Object execute(MultiTenancyService.ServiceOperations service) {
                    return service.updateTenant(executionContext, tenantInfo);
                }
            });
        } finally {
            closeAuditEvent("updateOrganization");
        }
        context.getRequestScope().put(AJAX_REPORT_MODEL, "OK");
        return success();
    } 
    
	/**
	 * Replies OK when the normalized id is free. Otherwise it replies with the unique id the
	 * tenant service proposes in its place.
	 */
	public Event checkIfTenantExist(RequestContext context){
    	
    	String tenantId = null;
    	String parentTenantId = null; 
		try {
			tenantId = URLDecoder.decode(context.getRequestParameters().get(TENANT_ID),"UTF-8");
			parentTenantId = URLDecoder.decode(context.getRequestParameters().get("parentTenantId"),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String uniqueTenantId = getUniqueTenantIdWithinServer(tenantId);        
        
        // Normalized the same way getUniqueTenantIdWithinServer normalizes it, so equality means
        // the service kept the id unchanged. For example, "Sales" becomes "sales"; if the service
        // returns "sales", the reply is OK.
        String expectedTenantId = tenantId.replaceAll(configurationBean.getTenantIdNotSupportedSymbols(), "_").toLowerCase();
        
        if (!uniqueTenantId.equals(expectedTenantId)){
        	context.getRequestScope().put(AJAX_REPORT_MODEL, uniqueTenantId);
        }else{
        	context.getRequestScope().put(AJAX_REPORT_MODEL, "OK");
        }
        
        return success();
    }

    /**
     * Checks whether a proposed alias can be used by the tenant with the given id. It replies OK
     * or with a unique alias the service suggests.
     */
    public Event checkIfTenantAliasExists(RequestContext context){
        String expectedTenantAlias = context.getRequestParameters().get("tenantAlias").
                replaceAll(configurationBean.getTenantIdNotSupportedSymbols(), "_").toLowerCase();
        String tenantId = context.getRequestParameters().get(TENANT_ID).
                replaceAll(configurationBean.getTenantIdNotSupportedSymbols(), "_").toLowerCase();

        ExecutionContext executionContext = JasperServerUtil.getExecutionContext(context);
        Tenant tenant = tenantService.getTenant(executionContext,tenantId);
        // Short-circuits to OK when the tenant already carries this alias or when the alias equals
        // the tenant's own normalized id.
        if ((tenant != null && tenant.getAlias().equals(expectedTenantAlias)) ||
                tenantId.equals(expectedTenantAlias)) {
            context.getRequestScope().put(AJAX_REPORT_MODEL, "OK");
            return success();
        }
        // The service is asked only after both checks above fail; a different result means the
        // alias is taken.
        String uniqueTenantAlias = tenantService.getUniqueTenantAlias(expectedTenantAlias);
        if (!uniqueTenantAlias.equals(expectedTenantAlias)) {
            context.getRequestScope().put(AJAX_REPORT_MODEL, uniqueTenantAlias);
        }else{
            context.getRequestScope().put(AJAX_REPORT_MODEL, "OK");
        }

        return success();
    }

    /**
     * Decodes the form values, makes the id unique across the server, creates the organization and
     * replies with the new tenant's URI.
     */
    public Event addTenant(RequestContext context){
        String parentTenantId = null;
        String tenantName = null;
        String tenantDesc = "";
        String tenantId = null;
        String tenantAlias = "";
        try {
			parentTenantId = URLDecoder.decode(context.getRequestParameters().get("parentTenantId"),"UTF-8");
			tenantName = URLDecoder.decode(context.getRequestParameters().get("tenantName"),"UTF-8");
			tenantDesc = URLDecoder.decode(context.getRequestParameters().get("tenantDesc"),"UTF-8");
			tenantId = URLDecoder.decode(context.getRequestParameters().get(TENANT_ID),"UTF-8");
            tenantAlias = URLDecoder.decode(context.getRequestParameters().get("tenantAlias"),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}


 
        // The requested id may be replaced here by the service's unique variant, so the stored id
        // can differ from what the user typed.
        tenantId = getUniqueTenantIdWithinServer(tenantId);
        String tenantUri = createOrganization(context, parentTenantId,tenantId,tenantName,tenantDesc, tenantAlias);
        
        context.getRequestScope().put(AJAX_REPORT_MODEL, tenantUri);
        
    	return success();
    }
    
    /**
     * Normalizes the id (pattern matches to underscores, then lowercase) and lets the tenant
     * service pick an id unique across the whole server.
     */
    protected String getUniqueTenantIdWithinServer(String userTenantId){
        String tenantId = userTenantId.replaceAll(configurationBean.getTenantIdNotSupportedSymbols(), "_");
        tenantId = tenantId.toLowerCase();
        return tenantService.getUniqueTenantId(tenantId);        
    }
    
    /**
     * Derives an id from a tenant name that is unique among the parent's direct children,
     * comparing against child ids prefixed with the parent id and an underscore. The returned id
     * does not carry that prefix.
     */
    protected String getUniqueTenantIdWithinOrg(String tenantName,String parentTenantId){
        String dummyParentTenantId = null;
    	// The top-level parent "organizations" adds no prefix, so its children are compared by
    	// bare id.
    	if ("organizations".equalsIgnoreCase(parentTenantId)){
    		dummyParentTenantId = "";
    	}else{
    		dummyParentTenantId = parentTenantId + "_";
    	}
        String tenantId = tenantName.replaceAll(configurationBean.getTenantIdNotSupportedSymbols(), "_");
        tenantId = tenantId.toLowerCase();
        
        List listOfChildren = tenantService.getSubTenantList(null,parentTenantId);
        
        // With no children there is nothing to collide with, and the normalized name is returned
        // as is.
        if (listOfChildren.size()==0){
        	return tenantId.toLowerCase();
        }
    	 
        // Returns early unless some child id equals prefix plus name, ignoring case.
        for (int i=0; i<listOfChildren.size(); i++){ 
        	String orgId = ((Tenant) listOfChildren.get(i)).getId();
        	if (orgId.equalsIgnoreCase(dummyParentTenantId + tenantId)){
        		break;
        	}else{
        		if (i==(listOfChildren.size()-1)){
        			return tenantId.toLowerCase();
        		}
        	}
        }    
        // Finds the smallest suffix starting at 1 that no child uses. Each match bumps the index
        // and rescans from the first child. For example, with parent "acme", name "Sales" and
        // children acme_sales and acme_sales_1, index 1 matches, index 2 does not, and "sales_2"
        // is returned.
        int orgIndex = 1;
        boolean ready = false;
	    while(!ready) {                     
	        for (int i=0; i<listOfChildren.size(); i++){ 
	        	String orgId = ((Tenant) listOfChildren.get(i)).getId();
	        	if ((dummyParentTenantId + tenantId + "_" + orgIndex).equalsIgnoreCase(orgId)){
	        		orgIndex++;
	        		break;
	        	}else{
	        		if (i==(listOfChildren.size()-1)){
	        			ready = true;
	                    // Set only after a full pass over the children finds no match for this
	                    // index.
	                    tenantId += "_" + orgIndex;
	        		}
	        	}
	        }
	    }
        return tenantId.toLowerCase();
    }
    
    /**
     * Deletes the tenant named by the decoded tenantId parameter. It replies OK, or ERROR if the
     * service call throws.
     */
    public Event deleteTenant(RequestContext context){
    	
    	String tenantIdParam = null;
		try {
			tenantIdParam = URLDecoder.decode(context.getRequestParameters().get(TENANT_ID),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final String tenantId = tenantIdParam;
    	String responseMsg = "OK";
        createAuditEvent("deleteOrganization");
    	try {
            final ExecutionContext executionContext = JasperServerUtil.getExecutionContext(context); 
            multiTenancyService.executeCommand(new MultiTenancyService.Command() {
                public Object execute(MultiTenancyService.ServiceOperations service) {
                    service.deleteTenant(executionContext, tenantId);
                    return null;
                }
            });
    	} catch (Exception e){
            addExceptionToAuditEvent("deleteOrganization", e);
    		logger.error("Error deleting tenant", e);
    		responseMsg = "ERROR";
    	}
        // Runs on both the success and the failure path, because the catch above swallows every
        // Exception.
        closeAuditEvent("deleteOrganization");
		context.getRequestScope().put(AJAX_REPORT_MODEL, responseMsg);
    	return success();
    }
    
    
    
	public MultiTenancyService getMultiTenancyService() {
		return multiTenancyService;
	}


	public void setMultiTenancyService(MultiTenancyService multiTenancyService) {
		this.multiTenancyService = multiTenancyService;
	}
    
    
    
}
