/*
 * Serves the login view and logs users out by ending the session and the security context, then
 * redirecting to the login page.
 */
package com.brirenex.jasperserver.war.control;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.context.SecurityContextHolder;
import org.springframework.web.servlet.ModelAndView;

/**
 * Web-tier controller of the login and logout pages.
 */
public class JSCommonController {

    public ModelAndView login(HttpServletRequest req, HttpServletResponse res) throws ServletException {
        setupLoginPage(req);
        return new ModelAndView("modules/login/login");
    }

    public ModelAndView logout(HttpServletRequest req, HttpServletResponse res) throws ServletException {
        // false avoids creating a session just to invalidate it.
        HttpSession session = req.getSession(false);
        if (session != null) {
            session.invalidate();
        }
        // Clears the thread's Spring Security context as well, since invalidating the session does
        // not touch the context held for the current request.
        SecurityContextHolder.clearContext();
        return new ModelAndView("redirect:/login.html");
    }

    protected void setupLoginPage(HttpServletRequest req) {
        req.setAttribute("showPasswordChange", req.getParameter("showPasswordChange"));
    }
}
