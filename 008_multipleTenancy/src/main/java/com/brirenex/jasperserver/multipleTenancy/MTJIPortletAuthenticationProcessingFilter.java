/*
 * Authenticates portlet users into one configured organization, portletOrganizationId. When a user
 * is created, the organization is looked up and created on first need. The user then gets a
 * ROLE_PORTLET role of that organization plus a ROLE_USER role stored with no tenant id, each
 * created if absent. Authentication builds a token whose principal is loaded from
 * mtUserDetailsService for that organization and whose details carry the organization id, and user
 * lookups are scoped to it as well. All of these paths depend on portletOrganizationId and the
 * four services being set beforehand.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.TenantAwareGrantedAuthority;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.api.metadata.user.service.impl.JIPortletAuthenticationProcessingFilter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.Authentication;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

/**
 * This filter builds a spring security UserDetails object after recieving portlet token contract
 * Specific to tenanted portlet
 * It will create a user with the appropriate roles if one doesn't exist.
 *
 */
public class MTJIPortletAuthenticationProcessingFilter extends JIPortletAuthenticationProcessingFilter {
    private static final Log log = LogFactory.getLog(MTJIPortletAuthenticationProcessingFilter.class);
    private final String ROLE_USER = "ROLE_USER";
    private final String ROLE_PORTLET = "ROLE_PORTLET";

    private MultiTenancyService multiTenancyService;
    private TenantService tenantService;
    private MTUserAuthorityService mtUserAuthorityService;
    private MTUserDetailsService mtUserDetailsService;
    /**
     * Id of the single organization every portlet user belongs to; it keys the tenant lookup, the
     * role lookup, the user lookups and the authentication details.
     */
    private String portletOrganizationId;

    public MultiTenancyService getMultiTenancyService() {
        return multiTenancyService;
    }

    public void setMultiTenancyService(MultiTenancyService multiTenancyService) {
        this.multiTenancyService = multiTenancyService;
    }

    public TenantService getTenantService() {
        return tenantService;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public MTUserAuthorityService getMtUserAuthorityService() {
        return mtUserAuthorityService;
    }

    public void setMtUserAuthorityService(MTUserAuthorityService mtUserAuthorityService) {
        this.mtUserAuthorityService = mtUserAuthorityService;
    }

    public MTUserDetailsService getMtUserDetailsService() {
        return mtUserDetailsService;
    }

    public void setMtUserDetailsService(MTUserDetailsService mtUserDetailsService) {
        this.mtUserDetailsService = mtUserDetailsService;
    }

    public String getPortletOrganizationId() {
        return portletOrganizationId;
    }

    public void setPortletOrganizationId(String portletOrganizationId) {
        this.portletOrganizationId = portletOrganizationId;
    }

    /**
     * The username also fills the full name and email address, and the user is stored enabled in
     * the portlet organization.
     */
    protected void createUserWithRoles(String userName, String password, List roleList, boolean externalUser) {
        User user = getUserService().newUser(null);
        user.setExternallyDefined(externalUser);
        user.setUsername(userName);
        user.setPassword(password);
        user.setFullName(userName);
        user.setEnabled(true);
        user.setEmailAddress(userName);

        // The tenant is resolved first so that it exists before roles are attached and its id is
        // copied to the user.
        Tenant tenant = getTenant();
        user.setRoles(getPortalTenantRoles(tenant));
        user.setTenantId(tenant.getId());

        getUserService().putUser(null, user);
    }

    protected Set getPortalTenantRoles(Tenant tenant){
        Set roleSet = new HashSet();
        // The portlet role is looked up within the portlet organization and, if absent, created
        // with the resolved tenant's id and saved before it is added.
        Role portletRole = mtUserAuthorityService.getTenantRole(portletOrganizationId, ROLE_PORTLET);
        if (portletRole!=null){
            roleSet.add(portletRole);
        } else {
            portletRole = getUserService().newRole(null);
            portletRole.setRoleName(ROLE_PORTLET);
            portletRole.setTenantId(tenant.getId());
            getUserService().putRole(null, portletRole);
            roleSet.add(portletRole);
        }
        // ROLE_USER is looked up with no tenant and, if absent, created with a null tenant id and
        // saved.
        Role userRole = getUserService().getRole(null, ROLE_USER);
        if (userRole!=null){
            roleSet.add(userRole);
        } else {
            userRole = getUserService().newRole(null);
            userRole.setRoleName(ROLE_USER);
            userRole.setTenantId(null);
            getUserService().putRole(null, userRole);
            roleSet.add(userRole);
        }
        return roleSet;
    }

    /**
     * Unsynchronized fast path: only a lookup miss enters the synchronized createPortalTenant.
     */
    private Tenant getTenant(){
        Tenant portletTenant = tenantService.getTenant(null, portletOrganizationId);
        if (portletTenant==null){
            portletTenant = createPortalTenant();
        }
        return portletTenant;
    }

    /**
     * The method is synchronized on this filter instance and repeats the lookup, so concurrent
     * first logins through the same filter create the organization once. The tenant is created
     * under parent "organizations", with its alias equal to its id, through a MultiTenancyService
     * command.
     */
    private synchronized Tenant createPortalTenant (){
        Tenant portletTenant = tenantService.getTenant(null, portletOrganizationId);
        if (portletTenant==null){
            if (log.isInfoEnabled()){
                log.info("Creating portlet tenant "+portletOrganizationId);
            }
            final Tenant tenantInfo = new TenantImpl();
            tenantInfo.setId(portletOrganizationId);
            tenantInfo.setAlias( portletOrganizationId );
            tenantInfo.setParentId( "organizations" );
            tenantInfo.setTenantDesc( "Portal organization" );
            tenantInfo.setTenantName( "Portal" );
            MultiTenancyService.Command command = new MultiTenancyService.Command(){
                public Object execute( MultiTenancyService.ServiceOperations service ){
                    return service.createTenant(null, tenantInfo, false);
                }
            };
            portletTenant = (Tenant)multiTenancyService.executeCommand(command);
        }
        return portletTenant;
    }
    
    protected Authentication createAuthenticationObject(String userName, String password, List roleList, ServletRequest request) {
		// Each role name in roleList becomes a TenantAwareGrantedAuthority in the same order; the
		// list must hold Strings or the cast fails.
		GrantedAuthority[] roleListArray = new GrantedAuthority[roleList.size()];

        for (int i=0; i<roleList.size(); i++) {
			roleListArray[i] = new TenantAwareGrantedAuthority(
                    (String)roleList.get(i));
		}

        // The principal is the full MetadataUserDetails of the user in the portlet organization,
        // not just the name; the cast requires the service to return that type.
        MetadataUserDetails md = (MetadataUserDetails)mtUserDetailsService.loadUserByUsernameAndTenantID(userName, portletOrganizationId);
		UsernamePasswordAuthenticationToken authRequest = new UsernamePasswordAuthenticationToken(md, password, roleListArray);
		// The tenant id in the request details ties this authentication to the portlet
		// organization.
		MTWebAuthenticationDetails authDetails = new MTWebAuthenticationDetails((HttpServletRequest)request);
        authDetails.setTenantId(portletOrganizationId);
        authRequest.setDetails(authDetails);
		
		return authRequest;
	}

    /**
     * Both lookups are restricted to the portlet organization, so a user with the same name in
     * another organization is not found.
     */
    protected User getUser(String username){
        return mtUserAuthorityService.getUser(null, username, portletOrganizationId);
    }

    protected boolean doesUserExist(String username){
        return mtUserAuthorityService.userExists(username, portletOrganizationId);
    }
}
