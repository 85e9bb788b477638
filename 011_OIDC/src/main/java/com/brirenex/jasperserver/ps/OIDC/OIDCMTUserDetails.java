/*
 * Extends OIDCUserDetails with the multi-tenant view the server needs: a tenant path list that
 * getTenantPath exposes and setTenantPath replaces, plus an optional access token string. The list
 * is kept by reference.
 */
package com.brirenex.jasperserver.ps.OIDC;

import com.brirenex.jasperserver.multipleTenancy.MTUserDetails;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;

/**
 * <p>
 * For internal use.
 * 
 **/
public class OIDCMTUserDetails extends OIDCUserDetails implements MTUserDetails, Serializable{

    private List<MTUserDetails.TenantInfo> tenantList;

    private String accessToken;
    /**
     * @param authorities
     * @param username
     * @param tenantList
     */
    public OIDCMTUserDetails(Collection<GrantedAuthority> authorities,
                             String username,
                             List<MTUserDetails.TenantInfo> tenantList) {
        super(authorities, username);
        // OIDCUserDetailsServiceImpl passes a list holding a single tenant built from the
        // organization claim.
        this.tenantList = tenantList;
    }


    @Override
    public List<MTUserDetails.TenantInfo> getTenantPath() {
        return tenantList;
    }


    @Override
    public void setTenantPath(List<MTUserDetails.TenantInfo> tenantPath) {
        this.tenantList = tenantPath;
    }


    /**
     * @return the accessToken
     */
    public String getAccessToken() {
        return accessToken;
    }


    /**
     * @param accessToken the accessToken to set
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }



}
