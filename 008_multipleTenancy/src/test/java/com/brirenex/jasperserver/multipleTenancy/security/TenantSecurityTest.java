/*
 * Tests of the secured user service and the voter behind it. They log in as organization_1's
 * administrator and address users as "name|organization". Reads and writes reaching organization_2
 * or a root role other than ROLE_ADMINISTRATOR throw AccessDeniedException, and getUsers returns
 * only users of organization_1 and sub1. The second test calls the voter directly with method
 * invocations, so its attribute forms can be checked without the service in between.
 */
package com.brirenex.jasperserver.multipleTenancy.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.springframework.security.AccessDeniedException;
import org.springframework.security.ConfigAttributeDefinition;
import org.springframework.security.util.SimpleMethodInvocation;
import org.springframework.security.vote.AccessDecisionVoter;

import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.UserImpl;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyWiringSupport;

/**
 * T6: through the secured user service, a user of organization_1 reaches the users and roles of
 * organization_1 and of its sub-organization, and not those of organization_2 or the root's
 * users; returned lists are filtered.
 */
public class TenantSecurityTest extends MultiTenancyWiringSupport {

    @Test
    public void organizationUserSeesOwnAndSubOrganizations() {
        login("jasperadmin|organization_1", "jasperadmin");
        UserAuthorityService users = bean("userAuthorityService", UserAuthorityService.class);
        assertNotNull(users.getUser(null, "joeuser|organization_1"));
        // sub1 is organization_1's sub-organization, so its users are reachable too.
        assertNotNull(users.getUser(null, "jasperadmin|sub1"));
        assertNotNull(users.getRole(null, "ROLE_ADMINISTRATOR"));
        try {
            users.getUser(null, "jasperadmin|organization_2");
            fail("organization_2's user was given");
        } catch (AccessDeniedException expected) {
        }
        try {
            users.getRole(null, "ROLE_SUPERUSER");
            fail("a root role that is not public was given");
        } catch (AccessDeniedException expected) {
        }
        UserImpl intruder = new UserImpl();
        intruder.setUsername("intruder");
        intruder.setTenantId("organization_2");
        try {
            // The write is refused because of the user's tenant id, before anything is stored.
            users.putUser(null, intruder);
            fail("a user was written into organization_2");
        } catch (AccessDeniedException expected) {
        }

        // A TreeSet sorts the "name|organization" strings, so the result can be compared as one
        // fixed string.
        Set<String> seen = new TreeSet<String>();
        for (Iterator it = users.getUsers(null).iterator(); it.hasNext();) {
            User user = (User) it.next();
            seen.add(user.getUsername() + "|" + user.getTenantId());
        }
        assertEquals("[jasperadmin|organization_1, jasperadmin|sub1, joeuser|organization_1]", seen.toString());
    }

    @Test
    public void positionAndAnyAttributesTogether() throws Exception {
        login("jasperadmin|organization_1", "jasperadmin");
        AccessDecisionVoter voter = bean("userAccessVoter", AccessDecisionVoter.class);
        // Holds a positional attribute and the bare one together in one definition; position 2 on
        // getUser is the user name string after the execution context.
        ConfigAttributeDefinition config = new ConfigAttributeDefinition(new String[] {"MT_USER_ACCESS:2", "MT_USER_ACCESS"});
        java.lang.reflect.Method getUser = UserAuthorityService.class.getMethod("getUser",
                com.brirenex.jasperserver.api.common.domain.ExecutionContext.class, String.class);
        UserAuthorityService target = bean("userAuthorityServiceTarget", UserAuthorityService.class);
        org.springframework.security.Authentication auth =
                org.springframework.security.context.SecurityContextHolder.getContext().getAuthentication();
        // Target is the unsecured service, so only the voter decides; the context argument is
        // null.
        assertEquals(AccessDecisionVoter.ACCESS_DENIED, voter.vote(auth,
                new SimpleMethodInvocation(target, getUser, null, "jasperadmin|organization_2"), config));
        assertEquals(AccessDecisionVoter.ACCESS_GRANTED, voter.vote(auth,
                new SimpleMethodInvocation(target, getUser, null, "joeuser|organization_1"), config));
        // the first argument's position, on a method without auto-processed types
        java.lang.reflect.Method getProperty = System.class.getMethod("getProperty", String.class);
        // Here position 1 is the only argument, which names organization_2's user, so the vote is
        // denied.
        assertEquals(AccessDecisionVoter.ACCESS_DENIED, voter.vote(auth, new SimpleMethodInvocation(null, getProperty,
                "jasperadmin|organization_2"), new ConfigAttributeDefinition("MT_USER_ACCESS:1")));
    }
}
