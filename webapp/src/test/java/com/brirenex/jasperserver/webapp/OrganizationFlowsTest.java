/*
 * Exercises the organization actions in two ways. tenantFlow runs over HTTP with a form-logged-in
 * session, while tenantAction and tenantManagerAction are taken from the dispatcher's context and
 * called directly with a MockRequestContext. The direct calls rely on the superuser authentication
 * that login puts on the thread before each test. flowRequest builds their parameters, and answer
 * reads the result they leave in request scope. Reads are checked against the counts in the
 * server's data, and writes against the licence refusal.
 */
package com.brirenex.jasperserver.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.AuthenticationManager;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.webflow.test.MockRequestContext;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.multipleTenancy.TenantAction;
import com.brirenex.jasperserver.multipleTenancy.TenantManagerAction;

/**
 * T1 and T2: the organization flows over HTTP (a logged-in user, the flow's answer) and the two
 * actions of the dispatcher's wiring in a mock flow request: reads answer from the server's
 * data, organization writes meet the licence gate.
 */
public class OrganizationFlowsTest extends WebWiringSupport {

    private static final String REFUSAL = "The multi-tenancy feature is not licensed.";

    @Before
    public void login() {
        SecurityContextHolder.getContext().setAuthentication(root.getBean("authenticationManager", AuthenticationManager.class)
                .authenticate(new UsernamePasswordAuthenticationToken("superuser", "superuser")));
    }

    /**
     * Takes name and value pairs, so flowRequest("tenantId", "acme") sets one parameter. An odd
     * count fails on the last name with ArrayIndexOutOfBoundsException.
     */
    private MockRequestContext flowRequest(String... parameters) {
        MockRequestContext context = new MockRequestContext();
        for (int i = 0; i < parameters.length; i += 2) {
            context.putRequestParameter(parameters[i], parameters[i + 1]);
        }
        return context;
    }

    private Object answer(MockRequestContext context) {
        return context.getRequestScope().get("ajaxResponseModel");
    }

    @Test
    public void tenantFlowAnswersOverHttp() throws Exception {
        MockHttpSession session = loggedIn("j_username", "superuser", "j_password", "superuser");
        assertEquals("/WEB-INF/jsp/ajax/ajaxresponse.jsp", request(session, "/flow.html", "_flowId", "tenantFlow").getForwardedUrl());
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/flow.html");
        request.setServletPath("/flow.html");
        request.setSession(session);
        // The key e1s1 is written out rather than read from the first answer, so this relies on
        // the flow started above getting that key.
        request.addParameter("_flowExecutionKey", "e1s1");
        request.addParameter("_eventId", "getTenantUserAndRoleCounts");
        request.addParameter("tenantId", "organization_1");
        send(request);
        // The counts come back as quoted strings: organization_1 has 2 users and 0 roles.
        assertEquals("{\"nUsers\" : \"2\",\"nRoles\" : \"0\"}", request.getAttribute("ajaxResponseModel"));
    }

    @Test
    public void tenantActionReadsAndRefusedWrite() throws Exception {
        // The action bean comes from the dispatcher's context, not from root.
        TenantAction action = dispatcher.getWebApplicationContext().getBean("tenantAction", TenantAction.class);
        MockRequestContext context = flowRequest("tenantId", "organization_1", "tenantAlias", "organization_1");
        action.getTenantInfo(context);
        assertTrue(answer(context).toString().contains("\"tenantName\" : \"Organization\""));
        action.checkIfTenantAliasExists(context);
        // With tenantId and tenantAlias both set to organization_1, the alias check answers "OK".
        assertEquals("OK", answer(context));
        // the alias of a new organization, whose id the server does not have yet
        context = flowRequest("tenantId", "acme", "tenantAlias", "acme");
        action.checkIfTenantAliasExists(context);
        assertEquals("OK", answer(context));
        // the root's own users and roles (kept without organization) and those of its sub-organization
        context = flowRequest("tenantId", "organizations");
        action.getTenantUserAndRoleCounts(context);
        // The root itself has 1 user and 4 roles (see nextAssigned below), and organization_1 adds
        // 2 users and 0 roles, giving 3 users and 4 roles.
        assertEquals("{\"nUsers\" : \"3\",\"nRoles\" : \"4\"}", answer(context));
        try {
            action.addTenant(flowRequest("parentTenantId", "organizations", "tenantName", "Acme", "tenantDesc", "",
                    "tenantId", "acme", "tenantAlias", "acme"));
            fail("organization created without a licence");
        } catch (JSException e) {
            // The refusal is thrown as a JSException whose message starts with REFUSAL.
            assertTrue(e.getMessage().startsWith(REFUSAL));
        }
    }

    @Test
    public void tenantManagerListsAndRefusedCreate() throws Exception {
        TenantManagerAction action = dispatcher.getWebApplicationContext().getBean("tenantManagerAction", TenantManagerAction.class);
        MockRequestContext context = flowRequest("tenantId", "organizations");
        action.initEvent(context);
        // next runs on the same context after initEvent, and for the root its answer lists
        // organization_1.
        action.next(context);
        assertTrue(answer(context).toString().contains("\"tenantId\":\"organization_1\""));
        // The entity parameter is added to the same context, so tenantId stays "organizations".
        context.putRequestParameter("entity", "organizations");
        action.nextAssigned(context);
        // The message argument shows the whole answer on failure. The 1 user here is the root's
        // own, against the 3 counted together with organization_1 above.
        assertTrue(answer(context).toString(), answer(context).toString().contains("\"rolesCount\":4,\"usersCount\":1"));
        context.putRequestParameter("entity", "{\"tenantId\":\"acme\",\"tenantAlias\":\"acme\",\"tenantName\":\"Acme\",\"parentId\":\"organizations\"}");
        action.create(context);
        // Unlike addTenant, create does not throw; the refusal text comes back in the answer
        // instead.
        assertTrue(answer(context).toString().contains(REFUSAL));
    }
}
