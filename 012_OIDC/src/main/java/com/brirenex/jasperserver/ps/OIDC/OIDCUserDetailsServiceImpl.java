/*
 * Verifies a raw OIDC ID token against the configured issuer, audience, client id and optional key
 * URL, then turns its claims into a multi-tenant UserDetails for OIDCAuthenticationProvider. On
 * each call, parseUserDetails builds a verifier through JwtHelper and decodes the token. It then
 * reads the subject, the pipe-separated roles claim, and the namespaced organization and
 * profileattribute claims. createUserDetails fills an OIDCMTUserDetails with one tenant, the roles
 * as authorities and the profile attributes. The configuration fields are set through setters and
 * only read during parsing.
 */
package com.brirenex.jasperserver.ps.OIDC;

import com.brirenex.jasperserver.multipleTenancy.MTUserDetails;
import com.okta.jwt.JoseException;
import com.okta.jwt.Jwt;
import com.okta.jwt.JwtVerifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Implements OIDCUserDetailsService
 * 
 * @see OIDCUserDetailsService
 */
public class OIDCUserDetailsServiceImpl
		implements OIDCUserDetailsService {

	private static Log log = LogFactory.getLog(OIDCUserDetailsServiceImpl.class);

	private String issuer;
	private String audience;
	private String clientId;
	/**
	 * Used in place of clientId when the token is flagged as coming from an external app.
	 */
	private String javascript_client_id;
	private String keyUrl;
	/**
	 * Empty by default, so custom claims are read without a prefix, for example "organization".
	 */
	private String claimsNameSpace = "";
	

	private UserDetails createUserDetails(Collection<GrantedAuthority> grantedAuthorities, String username, String fullname, String pw,
			String orgId, List<MTUserDetails.TenantInfo> mytenants, String email, boolean isActive, Map<String, String> attributes) {
		OIDCMTUserDetails wrappingUser = new OIDCMTUserDetails(grantedAuthorities, username, mytenants);

		wrappingUser.setUsername(username);
		wrappingUser.setPassword(pw);	
		wrappingUser.setAccountNonExpired(true);		
		wrappingUser.setAccountNonLocked(true);		
		wrappingUser.setAuthorities(grantedAuthorities);
		wrappingUser.setCredentialsNonExpired(true);
		wrappingUser.setEnabled(isActive);
		wrappingUser.setEmailAddress(null);
	
		wrappingUser.setFullName(fullname);
		wrappingUser.setTenantId(orgId);
		
		Map<String,Object> addtldetails = new HashMap<String,Object>();
		
		// Profile attributes are stored as a nested map under PROF.ATTRIBS in the additional
		// details.
		addtldetails.put("PROF.ATTRIBS", attributes);
		// The hierarchy list is added only for more than one tenant; parseUserDetails, the only
		// caller shown, passes a single tenant, so on that path only the attributes are stored.
		if(mytenants.size() > 1) {
			List<String> tenantIds = new Vector<String>();
			for(MTUserDetails.TenantInfo tenant : mytenants) {
				tenantIds.add(tenant.getId());
			}
			addtldetails.put("PARENT_TENANT_HIERARCHY_MAP_KEY", tenantIds);
		}

		wrappingUser.setAdditionalDetailsMap(addtldetails);

		wrappingUser.setExternallyDefined(true);

		return wrappingUser;
	}

	@Override
	public UserDetails parseUserDetails(String raw_idtoken, boolean usingExternalAppToken) {
		log.debug("Parsing user detail from token");		
		
		// A new helper and verifier are built on every call, so values changed through the setters
		// apply from the next login.
		JwtHelper myhelper = new JwtHelper();
		Jwt jwt = null;
		try {
			myhelper.setIssuerUrl(issuer)
				.setAudience(audience)	
				.setConnectionTimeout(1000)
				.setReadTimeout(1000);
			if(usingExternalAppToken){
				myhelper.setClientId(javascript_client_id);
			}
			else{
				myhelper.setClientId(clientId);
			}
			// The key URL is optional; when it is null the helper is built without it.
			if (keyUrl != null) {
				myhelper.setJWKSUrl(keyUrl);
			}
			JwtVerifier myverifier = myhelper.build();
		
			jwt = myverifier.decodeIdToken(raw_idtoken, null);
		} catch (IOException | JoseException e) {
			e.printStackTrace();
			log.error(e.getMessage(), e);
			throw new BadCredentialsException(e.getMessage(), e);
		}
		

		// A null result skips all claim reading and falls through to return null.
		if (jwt!=null) {
		
			String state = null;
			String roles = null; // assuming returned within the ID token

			String tenantname = null; // Organization
			String tenantid = null; // organization_1
			String username = null;
			String displayname = null;
			Collection<GrantedAuthority> myauthorities = null;
			boolean isActive = true;
			Map<String, String> attributes = null;

			// Normalises a local copy of the configured namespace, so no login changes the shared
			// field. For example, "ns" becomes "ns/", and custom claims are then read as
			// "ns/organization".
			String claimsNameSpace = this.claimsNameSpace;
			if (!claimsNameSpace.equals("") && !claimsNameSpace.endsWith("/")) {
				claimsNameSpace += "/";
			}
			
			username = (String) jwt.getClaims().get("sub");
			log.debug("Sub claim found   :  "+username);
			// Keeps only the part of the subject before the first '@', so "u42@domain" becomes
			// "u42"; a subject with no '@' is kept whole.
			username = StringUtils.split(username,'@')[0];
			displayname = username;
			
			log.debug("Username / full name for external user is   :  "+username);
		
			log.debug("roles claim :  "+ jwt.getClaims().get("roles"));
			// A missing roles claim becomes the empty string, so the tokenizer below yields no
			// authorities.
			if(jwt.getClaims().get("roles") != null) {
				roles = (String) jwt.getClaims().get("roles");
			}
			else
				roles = "";									
						
			log.debug(claimsNameSpace+"organization claim   :  "+ jwt.getClaims().get(claimsNameSpace+"organization") );
			// When present, the organization claim serves as both tenant name and tenant id;
			// otherwise the fixed default pair below is used.
			if(jwt.getClaims().get(claimsNameSpace+"organization") != null) {
				tenantname = (String) jwt.getClaims().get(claimsNameSpace+"organization");
				tenantid = (String) jwt.getClaims().get(claimsNameSpace+"organization");
			}
			else
			{
				log.debug("Using default tenant id : oragnization_1 as claim for tenant was null");
				
				tenantname = "Organization";
				tenantid = "organization_1";
			}
			
			attributes = new HashMap<String,String>();
			log.debug("profileattribute claim : "+ jwt.getClaims().get(claimsNameSpace+"profileattribute" ));
			// Only set when the claim exists; otherwise the user gets an empty attribute map.
			if(jwt.getClaims().get(claimsNameSpace+"profileattribute") != null)
				attributes.put("Profile_attribute_1", (String)jwt.getClaims().get(claimsNameSpace+"profileattribute" ));			
			


			isActive = true;
			state = ""; // since active, assuming withing app all are active

			myauthorities = new ArrayList<GrantedAuthority>();
			// Splits roles on '|' and skips empty pieces: "admin|user" and "admin||user" both give
			// two authorities.
			StringTokenizer mytokenizer = new StringTokenizer(roles, "|");
			while (mytokenizer.hasMoreTokens()) {
				myauthorities.add(new OIDCAuthorityImpl(mytokenizer.nextToken()));
			}

			if (username != null && tenantname != null && tenantid != null && state != null) {

				List<MTUserDetails.TenantInfo> mytenants = new Vector<MTUserDetails.TenantInfo>();
				// The single tenant takes the organization value, or the default, for its id and
				// both name arguments.
				mytenants.add(new OIDCTenantInfo(tenantid, tenantname, tenantname));

				return createUserDetails(myauthorities, username, displayname, null, tenantid, mytenants,
							username, isActive,attributes);

			}
		}
		// Reached when decoding yielded no token or a required value is null; the provider turns
		// this into AuthenticationServiceException.
		return null;
	}



	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getAudience() {
		return audience;
	}

	public void setAudience(String audience) {
		this.audience = audience;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getKeyUrl() {
		return keyUrl;
	}

	public void setKeyUrl(String keyUrl) {
		this.keyUrl = keyUrl;
	}

	public String getClaimsNameSpace() {
		return claimsNameSpace;
	}

	public void setClaimsNameSpace(String claimsNameSpace) {
		this.claimsNameSpace = claimsNameSpace;
	}

	public String getJavascript_client_id() {
		return javascript_client_id;
	}

	public void setJavascript_client_id(String javascript_client_id) {
		this.javascript_client_id = javascript_client_id;
	}
}
