/*
 * Handles login and logout for a multi-tenant setup on top of the shared common controller. Logout
 * invalidates any existing session, records a logout audit event, reads the tenant ID from the
 * Spring Security authentication details, clears the security context, and redirects to the login
 * page, adding the tenant as an orgId parameter when one is known. Login prepares the login page
 * and stores in the session whether a default tenant exists. The tenant service and audit context
 * are injected through setters and must be set before either request method runs.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.war.control.JSCommonController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.context.SecurityContextHolder;
import org.springframework.web.servlet.ModelAndView;

public class MTJSCommonController extends JSCommonController {

    private TenantService tenantService;
    private AuditContext auditContext;

    /**
     * Creates audit log event
     */
    private void auditLogout() {       
        // Creates a logout event and closes it right away inside the audit context, with nothing
        // added to it in between.
        auditContext.doInAuditContext(new AuditContext.AuditContextCallback() {
            public void execute() {
                AuditEvent auditEvent = auditContext.createAuditEvent("logout");                
                auditContext.closeAuditEvent(auditEvent);
            }
        });
    }
    
    @Override
    public ModelAndView logout(HttpServletRequest req,
            HttpServletResponse res) throws ServletException {
        // clear servlet session and redirect to login page
        HttpSession session = req.getSession(false);
        if (session != null) {
            session.invalidate();
        }

        // The audit event is recorded before the security context is cleared, so the current
        // authentication is still in place while it runs.
        auditLogout();

        // Extract tenantId before clearing the context.
        String tenantId = null;
        Object details = null;
        // Any failure while reading the details, such as no authentication being present, is
        // ignored and leaves tenantId null, so the plain redirect below is used.
        try {
        	details = SecurityContextHolder.getContext().getAuthentication().getDetails();
            if ( details != null && (details instanceof MTWebAuthenticationDetails)) {
                tenantId = ((MTWebAuthenticationDetails) details).getTenantId();
            }
        } catch (Exception e) {}

        // Always clear
        SecurityContextHolder.clearContext();
           
        // An empty string and the text null in any case both count as no tenant;
        // MTWebAuthenticationDetails stores an empty string when orgId was absent.
        if ((tenantId != null) && !("".equals(tenantId)) && !("null".equalsIgnoreCase(tenantId))){
            String encodedTenantId = null;
            try {
                // The ID is encoded twice: for example, a b becomes a+b after the first pass and
                // a%2Bb after the second.
                encodedTenantId = URLEncoder.encode(URLEncoder.encode(tenantId, "UTF-8"), "UTF-8");
            } catch (UnsupportedEncodingException e) {}

            // showPasswordChange is copied from the request as is, so a missing parameter appears
            // as the text null in the URL.
            return new ModelAndView("redirect:/login.html?"
                   + "showPasswordChange="
                   + req.getParameter("showPasswordChange")
                   + "&orgId=" + encodedTenantId);
        }
         
        return new ModelAndView("redirect:/login.html?"
                + "showPasswordChange="
                + req.getParameter("showPasswordChange"));
    }

    public ModelAndView login(HttpServletRequest req, HttpServletResponse res)
            throws ServletException {
        setupLoginPage(req);
        setSingleOrganizationAttribute(req);
        return new ModelAndView("modules/login/login");

    }

    /**
     * If single organization exists set session attribute "singleOrganization"
     * to true, otherwise set it to false
     */
    private void setSingleOrganizationAttribute(HttpServletRequest req) {
        // getSession() without arguments creates a session if none exists, so the attribute is
        // always stored.
        HttpSession session = req.getSession();
        // Any non-null default tenant, looked up with a null context, sets the flag to true; a
        // null result sets it to false.
        if(tenantService.getDefaultTenant(null) != null){
            session.setAttribute("singleOrganization", Boolean.TRUE);
        } else {
            session.setAttribute("singleOrganization", Boolean.FALSE);
        }
    }

    public TenantService getTenantService() {
        return tenantService;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }
    
    /**
     * @return the audit context
     */
    public AuditContext getAuditContext() {
        return auditContext;
    }

    /**
     *  @param auditContext the audit context to be initialized
     */
    public void setAuditContext(AuditContext auditContext) {
        this.auditContext = auditContext;
    }

}
