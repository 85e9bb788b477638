/*
 * Verifies a raw OIDC ID token and turns its claims into a multi-tenant UserDetails. Connection
 * settings come from the setter-injected fields, which must be set before parseUserDetails runs;
 * claimsNameSpace starts empty. parseUserDetails builds a JwtVerifier for each call and decodes
 * the token. It reads the subject, roles, organization and profile-attribute claims, then passes
 * them to createUserDetails. A decode or I/O failure becomes a BadCredentialsException.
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

public class OIDCUserDetailsServiceImpl implements OIDCUserDetailsService {

    private static Log log =
            LogFactory.getLog(OIDCUserDetailsServiceImpl.class);

    private String issuer;
    private String audience;
    private String clientId;
    private String keyUrl;
    private String claimsNameSpace="";

    /**
     * Wraps the parsed values in an OIDCMTUserDetails that is never expired, locked or
     * credential-expired, and is enabled according to isActive. The user is flagged as externally
     * defined. The email argument is not used here: the email address is set to null.
     */
    private UserDetails createUserDetails(Collection<GrantedAuthority> grantedAuthorities, String username, String fullname, String pw, String orgId, List<MTUserDetails.TenantInfo> mytenants, String email, boolean isActive,Map<String,String> attributes) {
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

        // Profile attributes always go under "PROF.ATTRIBS". The tenant-id list is added only for
        // more than one tenant, so the single-tenant list from parseUserDetails never adds that
        // key.
        Map<String, Object> addtldetails = new HashMap<String, Object>();
        addtldetails.put("PROF.ATTRIBS", attributes);
        if (mytenants.size()>1) {//we have hierarchical tenants
            List<String> tenantIds = new Vector<String>();
            for (MTUserDetails.TenantInfo tenant : mytenants)
                tenantIds.add(tenant.getId());
            addtldetails.put("PARENT_TENANT_HIERARCHY_MAP_KEY",tenantIds);
        }

        wrappingUser.setAdditionalDetailsMap(addtldetails);
        wrappingUser.setExternallyDefined(true);
        return wrappingUser;
    }

    /* (non-Javadoc)
     * @see com.brirenex.jasperserver.ps.OIDC.OIDCUserDetailsService#parseUserDetails(java.lang.String)
     */
    @Override
    public UserDetails parseUserDetails(String raw_idtoken)
    {
        log.debug("Parsing user detail from token");
        // A new helper and verifier are built for every token, so changes to the fields take
        // effect on the next call.
        JwtHelper myhelper = new JwtHelper();
        Jwt jwt = null;
        try {
            myhelper
                    .setIssuerUrl(issuer)
                    .setAudience(audience)
                    .setConnectionTimeout(1000)
                    .setReadTimeout(1000)
                    .setClientId(clientId);
            // The JWKS URL is passed to the helper only when keyUrl has been configured.
            if (keyUrl!=null)
                myhelper.setJWKSUrl(keyUrl);

            JwtVerifier myverifier = myhelper.build();
            // The second argument is the expected nonce; null means no nonce is checked.
            jwt = myverifier.decodeIdToken(raw_idtoken, null);
        }
        catch (IOException | JoseException e) {
            e.printStackTrace();
            log.error(e.getMessage(),e);
            // Turning the failure into BadCredentialsException makes the security layer treat it
            // as a rejected login rather than an unexpected error.
            throw new BadCredentialsException(e.getMessage(),e);
        }
        if (jwt!=null) {
            String state = null;
            String roles= null;
            String tenantname=null;
            String tenantid=null;
            String username=null;
            String displayname = null;
            Collection<GrantedAuthority> myauthorities = null;
            boolean isActive=true;
            Map<String,String> attributes = null;

            // A local copy gets the slash, so no login changes the shared field. For example,
            // "ns" becomes "ns/" and the claim key becomes "ns/organization". An empty namespace
            // stays empty and the key is plain "organization".
            String claimsNameSpace = this.claimsNameSpace;
            if (! claimsNameSpace.equals("") && ! claimsNameSpace.endsWith("/"))
            {
                claimsNameSpace+="/";
            }

            username = (String) jwt.getClaims().get("sub");
            log.debug("Sub claim found   :  "+username);
            username=StringUtils.split(username,'@')[0];   //sub may be an email address, keep only the part before '@'
            // The display name is the shortened subject, not a separate name claim.
            displayname = username;
            log.debug("Username / full name for external user is   :  "+username);

            log.debug("roles claim :  " +  jwt.getClaims().get("roles"));
            // A missing roles claim becomes an empty string, so the tokenizer below yields no
            // authorities.
            if( jwt.getClaims().get("roles") != null )
                roles = (String) jwt.getClaims().get("roles");
            else
                roles = "";

            log.debug(claimsNameSpace+"organization claim   :  " +  jwt.getClaims().get(claimsNameSpace+"organization"));

            // The organization claim supplies both the tenant id and the tenant name. When it is
            // absent, the user falls into the default tenant: id "organization_1", name
            // "Organization".
            if( jwt.getClaims().get(claimsNameSpace+"organization") != null )
            {
                tenantname=(String) jwt.getClaims().get(claimsNameSpace+"organization");
                tenantid= (String) jwt.getClaims().get(claimsNameSpace+"organization");
            }
            else
            {
                log.debug("Using default tenant id : oragnization_1 as claim for tenant was null");
                tenantname="Organization";
                tenantid= "organization_1";
            }

            attributes=new HashMap<>();
            log.debug("profileattribute claim : " + jwt.getClaims().get(claimsNameSpace+"profileattribute"));
            // Only one profile attribute is mapped, and it is stored under the fixed key
            // "Profile_attribute_1".
            if(jwt.getClaims().get(claimsNameSpace+"profileattribute")!=null)
            {
                attributes.put("Profile_attribute_1", (String) jwt.getClaims().get(claimsNameSpace+"profileattribute"));
            }

            // isActive and state are fixed here, so every decoded user is enabled and state never
            // blocks the check below.
            isActive=true;
            state="";

            //roles are expected to be divided by |

            myauthorities = new ArrayList<GrantedAuthority>();
            // For example, "admin|viewer" gives two authorities. "admin||viewer" also gives two,
            // because StringTokenizer skips empty tokens between delimiters.
            StringTokenizer mytokenizer = new StringTokenizer(roles,"|");
            while (mytokenizer.hasMoreTokens())
            {
                myauthorities.add(new OIDCAuthorityImpl(mytokenizer.nextToken()));
            }
            // The tenant values are set on both organization branches, so this mainly depends on
            // username being non-null.
            if (username!=null && tenantname!=null && tenantid!=null && state!=null)
            {
                List<MTUserDetails.TenantInfo> mytenants = new Vector<MTUserDetails.TenantInfo>();
                //tenant name and title are the same
                mytenants.add(new OIDCTenantInfo(tenantid,tenantname,tenantname));
                // The subject is also passed as the email argument, and no password is passed
                // because authentication comes from the token.
                return this.createUserDetails(myauthorities, username, displayname, null, tenantid, mytenants, username, isActive,attributes);
            }
        }
        // Reached when decoding produced no token, or when a field in the check above was null.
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

    /**
     * The value is stored as given. A trailing slash is added per call to a local copy in
     * parseUserDetails, so this field never changes on login.
     */
    public void setClaimsNameSpace(String claimsNameSpace) {
        this.claimsNameSpace = claimsNameSpace;
    }

}
