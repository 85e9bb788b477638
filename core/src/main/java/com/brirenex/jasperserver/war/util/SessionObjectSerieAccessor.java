/*
 * Stores objects in the HTTP session under names built from a prefix and a counter, and reads them
 * back by name.
 */
package com.brirenex.jasperserver.war.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Keeps a series of objects on the HTTP session under generated names.
 */
public class SessionObjectSerieAccessor {

    private String namePrefix = "object";
    private int counter;

    public void setNamePrefix(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    public synchronized String putObject(HttpServletRequest request, Object object) {
        // The counter belongs to the accessor and is shared by every session that uses it, so
        // names run object1, object2 and so on; synchronized keeps them unique.
        String name = namePrefix + (++counter);
        request.getSession().setAttribute(name, object);
        return name;
    }

    public Object getObject(HttpServletRequest request, String name) {
        HttpSession session = request.getSession(false);
        return session == null ? null : session.getAttribute(name);
    }
}
