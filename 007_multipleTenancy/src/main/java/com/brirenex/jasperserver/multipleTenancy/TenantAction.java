/*
 * Spring Web Flow action behind organization (tenant) management requests. Lookups and counts go
 * straight to TenantService and UserAuthorityService. Create, update and delete run as commands
 * through MultiTenancyService, and each is wrapped in an audit event that is opened and then
 * closed under the same event-type name. Most handlers put their response string in request scope
 * under ajaxResponseModel: hand-built JSON, "OK", a suggested id or a URI. The setters must inject
 * every collaborator before any handler runs, because none of the methods checks for a missing
 * dependency.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.util.StaticExecutionContextProvider;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventType;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantConfiguration;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.multipleTenancy.configuration.ConfigurationResolver;
import com.brirenex.jasperserver.multipleTenancy.configuration.NewUser;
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

	public static final String CONFIGURATION = "configuration";
	public static final String TENANT_ID = "tenantId";
	public static final String DEFAULT_TENANT_URI = "defaultTenantUri";
	public static final String TENANT_NAME_NOT_SUPPORTED_SYMBOLS = "tenantNameNotSupportedSymbols";
	public static final String TENANT_ID_NOT_SUPPORTED_SYMBOLS = "tenantIdNotSupportedSymbols";
	/**
	 * Request-scope key under which every AJAX-style handler stores its response string.
	 */
	public static final String AJAX_REPORT_MODEL = "ajaxResponseModel";
	private TenantService tenantService;
	private MultiTenancyService multiTenancyService;
	private UserAuthorityService userAuthorityService;
	/**
	 * Supplies the unsupported-symbol patterns, which replaceAll applies as regular expressions
	 * when ids and aliases are normalized.
	 */
	private TenantConfiguration configuration;
	/**
	 * Source of the default users that are created inside each new organization.
	 */
	private DefaultMultiTenancyConfiguration mtConfiguration;
	private AuditContext auditContext;
	
	public TenantService getTenantService() {
		return tenantService;
	}

	public void setTenantService(TenantService tenantService) {
		this.tenantService = tenantService;
	}

	public UserAuthorityService getUserAuthorityService() {
		return userAuthorityService;
	}

	public void setUserAuthorityService(UserAuthorityService service) {
		this.userAuthorityService = service;
	}

	public void setConfiguration(TenantConfiguration configuration) {
		this.configuration = configuration;
	}

	public void setMtConfiguration(DefaultMultiTenancyConfiguration mtConfiguration) {
		this.mtConfiguration = mtConfiguration;
	}
	
	public void setAuditContext(AuditContext auditContext) {
		this.auditContext = auditContext;
	}

	/**
	 * Publishes three values to flow scope: both symbol patterns as one JSON string for
	 * client-side validation, the name pattern on its own, and the URI of the tenant named in the
	 * request.
	 */
	public Event initConfiguration(RequestContext context) throws Exception {
		JSONObject conf = new JSONObject();
		conf.put("tenantNameNotSupportedSymbols", configuration.getTenantNameNotSupportedSymbols());
		conf.put("tenantIdNotSupportedSymbols", configuration.getTenantIdNotSupportedSymbols());
		context.getFlowScope().put(CONFIGURATION, conf.toString());
		context.getFlowScope().put(TENANT_NAME_NOT_SUPPORTED_SYMBOLS, configuration.getTenantNameNotSupportedSymbols());
		context.getFlowScope().put(DEFAULT_TENANT_URI, getTenantTreeUri(context));
		return success();
	}
	
	/**
	 * Returns an empty string rather than null when the decoded id is null or matches no tenant,
	 * so the flow scope always holds a string.
	 */
	private String getTenantTreeUri(RequestContext context){
	    String tenantId = URIUtil.uriDecode(context.getRequestParameters().get(TENANT_ID));
	    
	    if (tenantId != null){
	        final Tenant aTenant = tenantService.getTenant(null, tenantId);

	        if (aTenant != null){
	            return aTenant.getTenantUri();
	        }
	    }
	    return "";
	}
	
	/**
	 * Opens an audit event keyed by its name; the other two audit helpers find the open event by
	 * that same name, so the strings passed to them must match.
	 */
	private void createAuditEvent(final String eventName){
		
		auditContext.doInAuditContext(new AuditContext.AuditContextCallback(){
			public void execute() {
				auditContext.createAuditEvent(eventName);
			}
		});
	}
	
	private void addExceptionToAuditEvent(final String eventName, final Exception e){
		
		auditContext.doInAuditContext(eventName, new AuditContext.AuditContextCallbackWithEvent(){
			public void execute(AuditEvent auditEvent) {
				
				auditContext.addPropertyToAuditEvent("exception", e, auditEvent);
			}
		});
	}
	
	private void closeAuditEvent(final String eventName){
		
		auditContext.doInAuditContext(eventName, new AuditContext.AuditContextCallbackWithEvent(){
			public void execute(AuditEvent auditEvent) {
				
				auditContext.closeAuditEvent(auditEvent);
			}
		});		
	}

	/**
	 * Builds the tenant description and opens a CREATE_ORG audit event. It then creates the tenant
	 * and its default users in a single service command, closes the audit event and returns the
	 * new tenant's URI.
	 */
	protected String createOrganization(RequestContext context, String parentTenantId, String tenantId, String tenantName, String tenantDesc, String tenantAlias) {
		
		final Tenant tenantInfo = new TenantImpl();
		tenantInfo.setParentId(parentTenantId); 
		tenantInfo.setId(tenantId);
		tenantInfo.setAlias(tenantAlias); 
		tenantInfo.setTenantName(tenantName);
		tenantInfo.setTenantDesc(tenantDesc);
		
		createAuditEvent(AuditEventType.CREATE_ORG.toString());
		
		final ExecutionContext executionContext = StaticExecutionContextProvider.getExecutionContext();
		Tenant tenant = (Tenant) multiTenancyService.executeCommand(new MultiTenancyService.Command() {
			public Object execute(MultiTenancyService.ServiceOperations service) {
				Tenant savedTenant = service.createTenant(executionContext, tenantInfo, true);
				// Users are attached using the id the service actually saved, not the id from
				// tenantInfo.
				createUsers(executionContext, service, savedTenant.getId());
				return savedTenant;
			}
		});
		
		closeAuditEvent(AuditEventType.CREATE_ORG.toString());
		
		return tenant.getTenantUri();
	}
	
	/**
	 * A null user list creates nobody. A configured user that ConfigurationResolver resolves to
	 * null is skipped, so the remaining users are still created.
	 */
	private void createUsers(ExecutionContext context, MultiTenancyService.ServiceOperations service, String tenantId) {
		List<NewUser> users = mtConfiguration.getTenantDefaultUsers();
		if (users != null) {
			for (int i = 0; i < users.size(); i++) {
				User aUser = ConfigurationResolver.resolveUser(userAuthorityService, users.get(i), tenantId);
				if (aUser != null) service.createUser(context, aUser);
			}
		}
	}
	
	/**
	 * Always returns success without inspecting the tenant tree.
	 */
	public Event hasChildrenTenant(RequestContext context) {
		return success();
	}

	public int numberOfTenants() {
		return tenantService.getNumberOfTenants(null);
	}
	
	/**
	 * An empty criteria set is passed here, whereas the per-tenant overload below passes an
	 * explicit set of tenant ids.
	 */
	public int numberOfUsers() {
		return userAuthorityService.getTenantUsersCount(null, new HashSet(), null);
	}
	
	public int numberOfRoles() {
		return userAuthorityService.getTenantRolesCount(null, new HashSet(), null);
	}

	public int numberOfUsers(String tenantId) {
		return userAuthorityService.getTenantUsersCount(null, getTenantsCriteriaSet(tenantId), null);
	}
	
	public int numberOfRoles(String tenantId) {
		return userAuthorityService.getTenantRolesCount(null, getTenantsCriteriaSet(tenantId), null);
	}
	
	/**
	 * Returns null for a null id. Otherwise it returns the id plus every sub-tenant id; for
	 * example, "a" with sub-tenants "a_b" and "a_b_c" gives {a, a_b, a_b_c}. The set absorbs any
	 * duplicates.
	 */
	private Set getTenantsCriteriaSet(String tenantId) {
		Set tenantIdSet = null;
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
	 * Produces, for example, {"nTenants" : "3","nUsers" : "10","nRoles" : "4"}. Each count is
	 * written as a quoted string, not as a JSON number.
	 */
	public Event getTenantUsage(RequestContext context) {
		int nTenants = numberOfTenants();
		int nUsers = numberOfUsers();
		int nRoles = numberOfRoles();
		StringBuffer sb = new StringBuffer();
		sb.append('{');
		sb.append("\"nTenants\" : \"" + nTenants + "\"" );
		sb.append(",\"nUsers\" : \"" + nUsers + "\"" );
		sb.append(",\"nRoles\" : \"" + nRoles + "\"" );
		sb.append('}');
		context.getRequestScope().put(AJAX_REPORT_MODEL, sb.toString());
		return success();
	}
	
	/**
	 * Returns the error event when the id matches no tenant. Otherwise it writes the tenant's
	 * fields as a JSON object with each value JavaScript-escaped.
	 */
	public Event getTenantInfo(RequestContext context) {
		String tenantId = context.getRequestParameters().get(TENANT_ID);
		Tenant aTenant = tenantService.getTenant(null, tenantId);
		if (aTenant == null) {
			return error();
		}
		// A null description becomes "" so the escaping chain below receives a string.
		String desc = (aTenant.getTenantDesc() != null) ? aTenant.getTenantDesc() : "";
		StringBuffer sb = new StringBuffer();
		sb.append('{');
		sb.append("\"tenantName\" : \"" + escapeJavaScript(aTenant.getTenantName()) + "\"");
		// HTML escaping runs before the newline replacement so that the inserted <br/> tags
		// survive unescaped. For example, "a<b" followed by a newline and "c" becomes
		// "a&lt;b<br/>c", which is then JavaScript-escaped for the JSON string.
		sb.append(",\"tenantDesc\" : \"" + escapeJavaScript(escapeLineBreaks(escapeHtml(desc))) + "\"");
		// Keeps the description without HTML or line-break changes, for use in an edit field.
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
	 * Null passes through unchanged, and only "\n" is replaced, so any "\r" stays in the text.
	 */
	private String escapeLineBreaks(String s){
		if (s != null){
			return s.replaceAll("\n", "<br/>");
		}else{
			return s;
		}
	}
	/**
	 * UTF-8 is a charset every Java platform must support, so the empty catch is never reached in
	 * practice.
	 */
	public Event getTenantUserAndRoleCounts(RequestContext context) {
		String tenantId = null;
		try {
			tenantId = URLDecoder.decode(context.getRequestParameters().get(TENANT_ID), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			//do nothing
		}
		StringBuffer sb = new StringBuffer();
		sb.append('{');
		sb.append("\"nUsers\" : \"" + numberOfUsers(tenantId) + "\"" );
		sb.append(",\"nRoles\" : \"" + numberOfRoles(tenantId) + "\"" );
		sb.append('}');
		context.getRequestScope().put(AJAX_REPORT_MODEL, sb.toString());
		return success();
	}	
	
	/**
	 * Unlike addTenant, these parameters are used without URL decoding, and no parent id is set on
	 * the update object. The response is "OK" whenever the command returns normally.
	 */
	public Event updateTenant(RequestContext context){
		String tenantAlias = context.getRequestParameters().get("tenantAlias");
		String tenantId = context.getRequestParameters().get("tenantId");
		String tenantName = context.getRequestParameters().get("tenantName");
		String tenantDesc = context.getRequestParameters().get("tenantDesc");
		
		final Tenant tenantInfo = new TenantImpl();
		tenantInfo.setId(tenantId); 
		tenantInfo.setAlias(tenantAlias); 
		tenantInfo.setTenantName(tenantName);
		tenantInfo.setTenantDesc(tenantDesc);
		
		createAuditEvent(AuditEventType.UPDATE_ORG.toString());
		
		final ExecutionContext executionContext = StaticExecutionContextProvider.getExecutionContext();
		multiTenancyService.executeCommand(new MultiTenancyService.Command() {
			public Object execute(MultiTenancyService.ServiceOperations service) {
				return service.updateTenant(executionContext, tenantInfo);
			}
		});		
		
		closeAuditEvent(AuditEventType.UPDATE_ORG.toString());
    	
		context.getRequestScope().put(AJAX_REPORT_MODEL, "OK");
		return success();
	}		
	
	/**
	 * Normalizes the requested id the same way getUniqueTenantIdWithinServer does. It answers "OK"
	 * if the service accepts that id unchanged; otherwise it returns the service's alternative as
	 * a suggestion.
	 */
	public Event checkIfTenantExist(RequestContext context) {
		String tenantId = null;
		String parentTenantId = null;
		try {
			tenantId = URLDecoder.decode(context.getRequestParameters().get(TENANT_ID),"UTF-8");
			parentTenantId = URLDecoder.decode(context.getRequestParameters().get("parentTenantId"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		String uniqueTenantId = getUniqueTenantIdWithinServer(tenantId);
		
		// For example, with a pattern that matches spaces, "My Org" becomes "my_org". If the
		// service returns anything other than "my_org", that returned value is sent back instead
		// of "OK".
		String expectedTenantId = tenantId.replaceAll(configuration.getTenantIdNotSupportedSymbols(), "_").toLowerCase();
		
		if (!uniqueTenantId.equals(expectedTenantId)){
			context.getRequestScope().put(AJAX_REPORT_MODEL, uniqueTenantId);
		}else{
			context.getRequestScope().put(AJAX_REPORT_MODEL, "OK");
		}
				
		return success();
	}
	
	/**
	 * Both the alias and the tenant id are normalized with the id-symbol pattern. The answer is
	 * "OK" if the alias equals the existing tenant's current alias or the tenant's own id;
	 * otherwise the service's unique alias is offered when it differs.
	 */
	public Event checkIfTenantAliasExists(RequestContext context) {
		String expectedTenantAlias = context.getRequestParameters().get("tenantAlias").replaceAll(configuration.getTenantIdNotSupportedSymbols(), "_").toLowerCase();
		String tenantId = context.getRequestParameters().get("tenantId").replaceAll(configuration.getTenantIdNotSupportedSymbols(), "_").toLowerCase();;
		
		ExecutionContext executionContext = StaticExecutionContextProvider.getExecutionContext();
		if (tenantService.getTenant(executionContext, tenantId).getAlias().equals(expectedTenantAlias) || tenantId.equals(expectedTenantAlias)){
			context.getRequestScope().put(AJAX_REPORT_MODEL, "OK");
		}else{
			String uniqueTenantAlias = tenantService.getUniqueTenantAlias(expectedTenantAlias);
			if (!uniqueTenantAlias.equals(expectedTenantAlias)){
				context.getRequestScope().put(AJAX_REPORT_MODEL, uniqueTenantAlias);
			}else{
				context.getRequestScope().put(AJAX_REPORT_MODEL, "OK");
			}
		}
		
		return success();
	}	
	
	/**
	 * Decodes every parameter and makes the id unique across the server before creation. The
	 * organization is therefore stored under the adjusted id, and the new tenant's URI is
	 * returned.
	 */
	public Event addTenant(RequestContext context) {
		String parentTenantId = null;
		String tenantName = null;
		String tenantDesc = "";
		String tenantId = null;
		String tenantAlias ="";
		try {
			parentTenantId = URLDecoder.decode(context.getRequestParameters().get("parentTenantId"),"UTF-8");
			tenantName = URLDecoder.decode(context.getRequestParameters().get("tenantName"), "UTF-8");
			tenantDesc = URLDecoder.decode(context.getRequestParameters().get("tenantDesc"), "UTF-8");

			tenantId = URLDecoder.decode(context.getRequestParameters().get(TENANT_ID), "UTF-8");
			tenantAlias = URLDecoder.decode(context.getRequestParameters().get("tenantAlias"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		tenantId = getUniqueTenantIdWithinServer(tenantId);
		
		String tenantUri = createOrganization(context, parentTenantId, tenantId, tenantName, tenantDesc, tenantAlias);
		context.getRequestScope().put(AJAX_REPORT_MODEL,	tenantUri);
				
		return success();
	}

	/**
	 * Replaces each match of the unsupported-symbol pattern with "_" and lowercases the result,
	 * then lets the service choose a unique id from that base.
	 */
	protected String getUniqueTenantIdWithinServer(String userTenantId){
		
		String tenantId = userTenantId.replaceAll(configuration.getTenantIdNotSupportedSymbols(), "_").toLowerCase();
				
		return tenantService.getUniqueTenantId(tenantId);
	}
		
	/**
	 * Child ids carry the parent id plus "_" as a prefix, except directly under "organizations"
	 * (compared case-insensitively), where there is no prefix. The returned id never includes that
	 * prefix.
	 */
	protected String getUniqueTenantIdWithinOrg(String tenantName, String parentTenantId){
		String dummyParentTenantId = null;
		if ("organizations".equalsIgnoreCase(parentTenantId)){
			dummyParentTenantId = "";
		}else{
			dummyParentTenantId = parentTenantId + "_";
		}		
		String tenantId = tenantName.replaceAll(configuration.getTenantIdNotSupportedSymbols(), "_").toLowerCase();		

		List listOfChildren = tenantService.getSubTenantList(null,  parentTenantId);
		// Returning here also matters because the last-element checks in the loops below never
		// fire on an empty list.
		if (listOfChildren.size() == 0){
			return tenantId.toLowerCase();
		}
		
		// If no child id equals prefix plus base id, the base id is free and is returned as is.
		for (int i = 0; i < listOfChildren.size(); i++){
			String orgId = ((Tenant)listOfChildren.get(i)).getId();
			if (orgId.equalsIgnoreCase(dummyParentTenantId + tenantId)){
				break;
			}else if (i == listOfChildren.size() - 1){
				return tenantId.toLowerCase();
			}
		}
		// Finds the smallest free suffix, rescanning all children after each increment. For
		// example, with parent "p", name "Sales" and children p_sales and p_sales_1, suffix 1 is
		// taken, so the result is "sales_2".
		int orgIndex = 1;
		boolean ready = false;
		while (!ready){
			for (int i = 0; i < listOfChildren.size(); i++){
				String orgId = ((Tenant)listOfChildren.get(i)).getId();
				if (((dummyParentTenantId  + tenantId + "_" + orgIndex)).equalsIgnoreCase(orgId)){
					orgIndex++;
					break;
				}else if (i == listOfChildren.size() - 1){
					ready = true;
					tenantId = tenantId + "_" + orgIndex;
				}
			}
		}
		return tenantId.toLowerCase();
	}
	
	/**
	 * The flow always receives success; the outcome reaches the client only as "OK" or "ERROR" in
	 * the response model.
	 */
	public Event deleteTenant(RequestContext context) {
		String tenantIdParam = null;
		try {
			tenantIdParam = URLDecoder.decode(context.getRequestParameters().get(TENANT_ID), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final String tenantId = tenantIdParam;
		
		String responseMsg = "OK";
		
		createAuditEvent(AuditEventType.DELETE_ORG.toString());
		
    	try {
    		final ExecutionContext executionContext = StaticExecutionContextProvider.getExecutionContext();
    		multiTenancyService.executeCommand(new MultiTenancyService.Command() {
    			public Object execute(MultiTenancyService.ServiceOperations service) {
    				service.deleteTenant(executionContext, tenantId);
    				return null;
    			}
    		});		
    	} catch (Exception e) {
			addExceptionToAuditEvent(AuditEventType.DELETE_ORG.toString(), e);
    		logger.error("Error deleting tenant", e);
    		responseMsg = "ERROR";
    	}
    		
		closeAuditEvent(AuditEventType.DELETE_ORG.toString());
		
		context.getRequestScope().put(AJAX_REPORT_MODEL,	responseMsg);
		return success();
	}
	
	public MultiTenancyService getMultiTenancyService() {
		return multiTenancyService;
	}

	public void setMultiTenancyService(MultiTenancyService multiTenancyService) {
		this.multiTenancyService = multiTenancyService;
	}
}
