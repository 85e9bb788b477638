/*
 * Base class for JUnit tests that run the web application's real Spring wiring against mock
 * servlet objects. Before each test it builds the root context, then the dispatcher, which finds
 * that root through the servlet context. After each test it tears both down in reverse order and
 * clears the thread's security context. Tests log in with loggedIn, send further requests with
 * request or send, and check the result with sessionUser. sessionUser reads the login back from
 * the security context stored in the session.
 */
package com.brirenex.jasperserver.webapp;

import javax.servlet.Filter;

import org.junit.After;
import org.junit.Before;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.context.SecurityContext;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

import com.brirenex.jasperserver.multipleTenancy.security.MultiTenancySecurityContextProvider;

/**
 * Starts the web application as web.xml does (root context with the server's wiring and
 * /WEB-INF/applicationContext-*.xml, the dispatcher with /WEB-INF/jasperserver-servlet.xml) on
 * src/main/webapp, and sends requests through the security filter chain and the new-generation
 * login filters (each acts on its own URL only) to the dispatcher.
 */
public abstract class WebWiringSupport {

    protected MockServletContext servletContext;
    protected WebApplicationContext root;
    protected DispatcherServlet dispatcher;

    @Before
    public void startWebapp() throws Exception {
        // FileSystemResourceLoader resolves the relative base path against the working directory,
        // so tests must run from the webapp module directory.
        servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        // ContextLoader splits this list on whitespace, and the wildcard loads every matching file
        // under WEB-INF.
        servletContext.addInitParameter(ContextLoader.CONFIG_LOCATION_PARAM,
                "classpath:applicationContext-multiTenancy.xml classpath:applicationContext-externalAuth.xml "
                + "classpath:applicationContext-oidc.xml /WEB-INF/applicationContext-*.xml");
        // The root must be built first, because ContextLoader stores it in the servlet context
        // where DispatcherServlet looks up its parent.
        root = new ContextLoader().initWebApplicationContext(servletContext);
        dispatcher = new DispatcherServlet();
        // The servlet name selects the dispatcher's own configuration file,
        // jasperserver-servlet.xml.
        dispatcher.init(new MockServletConfig(servletContext, "jasperserver"));
    }

    @After
    public void stopWebapp() {
        dispatcher.destroy();
        new ContextLoader().closeWebApplicationContext(servletContext);
        // sessionUser binds a context to the thread, and clearing it here keeps it from leaking
        // into the next test on that thread.
        SecurityContextHolder.clearContext();
    }

    /** Sends a request (parameters as name, value pairs) through the filter chain to the dispatcher. */
    protected MockHttpServletResponse request(MockHttpSession session, String path, String... parameters) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "POST", path);
        // Filters match on the servlet path, so it is set to the same value as the request URI.
        request.setServletPath(path);
        request.setSession(session);
        // Parameters pair up by index, so ("j_username","joe","j_password","pw") adds two
        // parameters. An odd count fails with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < parameters.length; i += 2) {
            request.addParameter(parameters[i], parameters[i + 1]);
        }
        return send(request);
    }

    protected MockHttpServletResponse send(MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // MockFilterChain calls these filters in the order given, then the dispatcher.
        new MockFilterChain(dispatcher, root.getBean("filterChainProxy", Filter.class),
                root.getBean("externalAuthenticationFilter", Filter.class), root.getBean("oidcAuthenticationFilter", Filter.class))
                .doFilter(request, response);
        return response;
    }

    /** Who the session's login is, as the server sees it: "name|organization". */
    protected String sessionUser(MockHttpSession session) {
        // This context stays bound to the thread until stopWebapp clears it.
        SecurityContextHolder.setContext((SecurityContext) session.getAttribute("SPRING_SECURITY_CONTEXT"));
        MultiTenancySecurityContextProvider provider = root.getBean("securityContextProvider", MultiTenancySecurityContextProvider.class);
        return provider.getContextUsername() + "|" + provider.getContextTenantId();
    }

    /**
     * The login response is discarded, so a failed login shows only through sessionUser.
     */
    protected MockHttpSession loggedIn(String... parameters) throws Exception {
        MockHttpSession session = new MockHttpSession(servletContext);
        request(session, "/j_spring_security_check", parameters);
        return session;
    }
}
