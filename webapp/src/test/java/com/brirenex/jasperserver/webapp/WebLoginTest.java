/*
 * Runs each login path through the web application's filters and dispatcher using mock requests.
 * The outcome is read from redirects, forwards, status codes and the session. Most tests keep one
 * MockHttpSession across requests, so a later request sees what an earlier login stored. basic
 * builds requests without a session that carry their credentials in an Authorization header.
 */
package com.brirenex.jasperserver.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.brirenex.jasperserver.api.metadata.user.domain.User;

/**
 * T8 over the web application's filter chain and dispatcher: the login page, the form login with
 * the organization, the filters after login, logout, login-as, the web-services basic login and
 * the portlet login.
 */
public class WebLoginTest extends WebWiringSupport {

    @Test
    public void formLoginShowsUserAndOrganizationAndLogoutKeepsOrgId() throws Exception {
        MockHttpSession session = new MockHttpSession(servletContext);
        assertEquals("/WEB-INF/jsp/modules/login/login.jsp", request(session, "/login.html").getForwardedUrl());
        // Showing the login page alone leaves singleOrganization set to TRUE in the session.
        assertEquals(Boolean.TRUE, session.getAttribute("singleOrganization"));

        MockHttpServletResponse response = request(session, "/j_spring_security_check",
                "j_username", "jasperadmin", "j_password", "jasperadmin", "orgId", "organization_1");
        // orgId picks the organization, so the session user reads "jasperadmin|organization_1".
        assertEquals("/home.html", response.getRedirectedUrl());
        assertEquals("jasperadmin|organization_1", sessionUser(session));

        MockHttpServletRequest home = new MockHttpServletRequest(servletContext, "GET", "/home.html");
        home.setServletPath("/home.html");
        home.setSession(session);
        assertEquals("/WEB-INF/jsp/modules/home.jsp", send(home).getForwardedUrl());
        // The home page request carries the logged-in User, whose organization is organization_1.
        assertEquals("organization_1", ((User) home.getAttribute("user")).getTenantId());

        response = request(session, "/logout.html");
        // Logout redirects to the login page with the user's orgId, and showPasswordChange appears
        // as the literal text null. The session is invalidated.
        assertEquals("/login.html?showPasswordChange=null&orgId=organization_1", response.getRedirectedUrl());
        assertTrue(session.isInvalid());
    }

    @Test
    public void wrongPasswordUnknownOrganizationAndFlowsWithoutLoginGoToLoginPage() throws Exception {
        MockHttpSession session = new MockHttpSession(servletContext);
        assertEquals("/login.html?error=1", request(session, "/j_spring_security_check",
                "j_username", "jasperadmin", "j_password", "wrong", "orgId", "organization_1").getRedirectedUrl());
        // An unknown organization, organization_9, gets the same redirect as a wrong password, and
        // neither attempt leaves a security context.
        assertEquals("/login.html?error=1", request(session, "/j_spring_security_check",
                "j_username", "jasperadmin", "j_password", "jasperadmin", "orgId", "organization_9").getRedirectedUrl());
        assertNull(session.getAttribute("SPRING_SECURITY_CONTEXT"));
        // endsWith allows the redirect to carry a prefix before /login.html.
        assertTrue(request(session, "/flow.html", "_flowId", "tenantFlow").getRedirectedUrl().endsWith("/login.html"));
    }

    @Test
    public void loginAsAnotherUserOnlyWithinTheOrganizationsSeen() throws Exception {
        MockHttpSession session = loggedIn("j_username", "superuser", "j_password", "superuser");
        // superuser may switch to joeuser of organization_1, and the session user then becomes
        // that user.
        assertEquals("/home.html", request(session, "/j_spring_security_switch_user", "j_username", "joeuser|organization_1").getRedirectedUrl());
        assertEquals("joeuser|organization_1", sessionUser(session));

        session = loggedIn("j_username", "jasperadmin", "j_password", "jasperadmin", "orgId", "organization_1");
        // jasperadmin of organization_1 gets a 403 when switching to superuser and keeps its own
        // session user.
        assertEquals(403, request(session, "/j_spring_security_switch_user", "j_username", "superuser").getStatus());
        assertEquals("jasperadmin|organization_1", sessionUser(session));
    }

    @Test
    public void webServicesBasicLoginWithQualifiedName() throws Exception {
        // Basic credentials split at the first ':', so the name is "jasperadmin|organization_1"
        // and the password is "jasperadmin".
        MockHttpServletRequest request = basic("jasperadmin|organization_1:jasperadmin");
        assertEquals("/WEB-INF/jsp/modules/home.jsp", send(request).getForwardedUrl());
        assertEquals("organization_1", ((User) request.getAttribute("user")).getTenantId());
        // A wrong password gets a 401 rather than a redirect.
        assertEquals(401, send(basic("jasperadmin|organization_1:wrong")).getStatus());
    }

    private MockHttpServletRequest basic(String credentials) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/services/home.html");
        request.setServletPath("/services/home.html");
        // The credentials are encoded from their UTF-8 bytes, and no session is set on these
        // requests.
        request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
        return request;
    }

    @Test
    public void portletLoginMeetsTheLicenceGateCreatingItsOrganization() throws Exception {
        // Logging in pat with ROLE_USER through the portlet path gets a 403 with the same licence
        // refusal text that OrganizationFlowsTest expects.
        MockHttpServletResponse response = request(new MockHttpSession(servletContext), "/portlet/home.html",
                "j_username", "pat", "j_password", "pat", "roles", "ROLE_USER");
        assertEquals(403, response.getStatus());
        assertTrue(response.getErrorMessage().startsWith("The multi-tenancy feature is not licensed."));
    }
}
