/*
 * Authentication details that add a tenant ID, read from the orgId request parameter, to the
 * standard web request details.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.ui.WebAuthenticationDetails;

public class MTWebAuthenticationDetails extends WebAuthenticationDetails implements TenantQualified{
    private String tenantId;
    

    public MTWebAuthenticationDetails(HttpServletRequest request) {
        super(request);
    }

    /**
     * A missing orgId is stored as an empty string instead of null; the logout handler treats an
     * empty ID as no tenant.
     */
    @Override
    protected void doPopulateAdditionalInformation(HttpServletRequest request) {
        tenantId = request.getParameter("orgId");
        if(tenantId == null){
            tenantId = "";
        }
    }

    public String getTenantId() {
        return tenantId;
    }
    
    public void setTenantId(String tId){
        this.tenantId = tId;
    }
}
