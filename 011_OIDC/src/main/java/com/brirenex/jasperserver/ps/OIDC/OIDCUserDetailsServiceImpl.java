/*
 * Turns a raw OIDC ID token into the server's multi-tenant user. parseUserDetails builds a JWT
 * verifier from the configured issuer, audience, client id and optional key URL, then decodes the
 * token. It reads the sub, roles, namespaced organization and profileattribute claims, using
 * defaults where claims are absent. createUserDetails packs the result into an OIDCMTUserDetails
 * marked as externally defined. The configuration fields are read on every parse, so they must be
 * set before the first call.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

public class OIDCUserDetailsServiceImpl implements OIDCUserDetailsService {

    private static Log log = LogFactory.getLog(OIDCUserDetailsServiceImpl.class);

    /* ----------------------- */
    /* user claim attributes */
    /* ----------------------- */

    private String issuer;
    private String audience;
    private String clientId;
    private String keyUrl;

    /**
     * An empty namespace means claims are read by their bare names, such as "organization".
     */
    private String claimsNameSpace = "" ;

    public OIDCUserDetailsServiceImpl() {
        super();
    }

    //returns a User structured as rquired by jRS
    private UserDetails createUserDetails(Collection<GrantedAuthority> grantedAuthorities, String username, String fullname, String pw, String orgId, List<MTUserDetails.TenantInfo> mytenants, String email, boolean isActive, Map<String, String> attributes) {
        OIDCMTUserDetails wrappingUser = new OIDCMTUserDetails(grantedAuthorities, username, mytenants);

        wrappingUser.setUsername(username);
        // pw is null for every caller in this class, so the user carries no password.
        wrappingUser.setPassword(pw);
        wrappingUser.setAccountNonExpired(true);
        wrappingUser.setAccountNonLocked(true);
        wrappingUser.setAuthorities(grantedAuthorities);
        wrappingUser.setCredentialsNonExpired(true);
        wrappingUser.setEnabled(isActive);
        wrappingUser.setEmailAddress(null);
        wrappingUser.setFullName(fullname);
        wrappingUser.setTenantId(orgId);

        // "PROF.ATTRIBS" holds the profile attribute map, which is empty when the token had no
        // profileattribute claim.
        Map<String, Object> addtldetails = new HashMap<String, Object>();

        // Add map with custom attributes for each organization.
        addtldetails.put("PROF.ATTRIBS", attributes);

        //Add tenant_id hierarchy
        if (mytenants.size() > 1) {
            // The hierarchy list is stored only when there is more than one tenant;
            // parseUserDetails always passes one, so its users never get this key.
            List<String> tenantIds = new Vector<String>();
            for (MTUserDetails.TenantInfo tenant : mytenants) {
                tenantIds.add(tenant.getId());
            }

            addtldetails.put("PARENT_TENANT_HIERARCHY_MAP_KEY", tenantIds);
        }
        wrappingUser.setAdditionalDetailsMap(addtldetails);


        //Mark this user as externally defined.
        wrappingUser.setExternallyDefined(true);

        return wrappingUser;
    }


    @Override
    public UserDetails parseUserDetails(String raw_idtoken) {
        log.debug("Parsing user detail from token");
        JwtHelper myhelper = new JwtHelper();

        Jwt jwt = null;
        //Parse and validate user details, getting all required attributes
        try{
            // A fresh verifier is built on every call, with connect and read timeouts of 1000.
            myhelper.setIssuerUrl(this.issuer)
                    .setAudience(this.audience).setConnectionTimeout(1000).setReadTimeout(1000)
                    .setClientId(this.clientId);
            // If jwk url is explicitly specified, then set it.
            if (this.keyUrl != null){
                myhelper.setJWKSUrl(this.keyUrl);
            }


            JwtVerifier myverifier = myhelper.build();
            jwt = myverifier.decodeIdToken(raw_idtoken,null);


        }catch (IOException | JoseException e){
            e.printStackTrace();
            log.error(e.getMessage(),e);
            // Verification or retrieval failures become BadCredentialsException, so callers see a
            // credentials failure rather than a null result.
            throw new BadCredentialsException(e.getMessage(),e);
        }

        // jwt stays null only if decodeIdToken returns null, in which case the method returns
        // null.
        if (jwt != null) {
            String state  = null;

            String roles = null;
            String tenantname = null;
            String tenantid  = null;

            String username = null;
            String displayname = null;
            Collection<GrantedAuthority> myauthorities = null;
            boolean isActive = true;

            Map<String, String> attributes = null;

            // A local copy gets the trailing slash, so no login changes the shared field; for
            // example "ns" becomes "ns/" and claims are read as "ns/organization".
            String claimsNameSpace = this.claimsNameSpace;
            if (claimsNameSpace.equals("") || claimsNameSpace.endsWith("/")){

                // Namespace is empty or already ends with a separator.
            }
            else{
                //Apppend / at the end of namespace
                claimsNameSpace = claimsNameSpace+"/";
            }

            // The sub claim becomes both the username and the full name; if it is absent, username
            // is null and the method returns null at the end.
            username = (String) jwt.getClaims().get("sub");
            log.debug("Sub claim found   :  "+username);

            displayname = username;
            log.debug("Username / full name for external user is   :  "+username);


            //Roles handling : this claim is a string (separated by | ) that contains separate user roles
            //
            log.debug("roles claim :  "+jwt.getClaims().get("roles"));

            // For example, "ROLE_ADMIN|ROLE_USER" becomes two authorities below; a missing claim
            // yields the single role ROLE_USER.
            if (jwt.getClaims().get("roles") != null){
                roles =(String)jwt.getClaims().get("roles");
            }
            else {
                // Default role
                roles = "ROLE_USER";

            }

            //organization claim
            // if not found we'll default to organization_1

            log.debug(claimsNameSpace+"organization claim   :  "+jwt.getClaims().get(claimsNameSpace+"organization"));

            // With namespace "ns/", the claim "ns/organization" = "acme" sets both tenant id and
            // name to "acme"; without the claim, the tenant gets id "organization_1" and name
            // "Organization".
            if (jwt.getClaims().get(claimsNameSpace+"organization") != null){

                tenantname = (String)jwt.getClaims().get(claimsNameSpace+"organization");
                tenantid = (String)jwt.getClaims().get(claimsNameSpace+"organization");
            }
            else{
                //If organisation not given, the default tenant will be used

                log.debug("Using default tenant id : oragnization_1 as claim for tenant was null");
                tenantname = "Organization";
                tenantid = "organization_1";
            }

            attributes = new HashMap<String, String>();

            //attributes here are user profile attributes
            log.debug("profileattribute claim : " + jwt.getClaims().get(claimsNameSpace+  "profileattribute"));
            // The claim value is stored under the fixed attribute name Profile_attribute_1.
            if (jwt.getClaims().get(claimsNameSpace+  "profileattribute") != null){
                attributes.put("Profile_attribute_1" ,(String) jwt.getClaims().get(claimsNameSpace+  "profileattribute"));
            }

            isActive = true;
            state = "";

            //Parsing roles : we assume a | separated list of jrs user roles
            myauthorities = new ArrayList<GrantedAuthority>();

            // StringTokenizer skips empty segments, so "A||B" yields just A and B, and an empty
            // roles string yields no authorities.
            StringTokenizer mytokenizer = new StringTokenizer(roles, "|");

            while (mytokenizer.hasMoreTokens()) {
                //No need for fancy roles
                myauthorities.add(new OIDCAuthorityImpl(mytokenizer.nextToken()));

            }

            // Tenant id, tenant name and state are never null by this point, so only a missing sub
            // claim makes this check fail.
            if ((username != null)&&(tenantname != null)&&(tenantid != null)&&(state != null)){

                List<MTUserDetails.TenantInfo> mytenants = new Vector<MTUserDetails.TenantInfo>();
                // The single tenant uses the tenant name for both descriptive arguments.
                mytenants.add(new OIDCTenantInfo(tenantid, tenantname, tenantname));

                return createUserDetails(myauthorities,username,displayname,null,tenantid,mytenants,username,isActive,attributes);}
        }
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


}
