/*
 * Stores permissions in one in-memory list guarded by this object's monitor: putObjectPermission
 * first removes any entry with the same URI and recipient key, then adds a copy, so the list holds
 * at most one entry per pair. The query methods return fresh copies, and takeSnapshot and
 * restoreSnapshot let InMemoryTransactionManager save and put back the whole list.
 */
package com.brirenex.jasperserver.api.metadata.user.service.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.InternalURI;
import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.ObjectPermissionImpl;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;
import com.brirenex.jasperserver.api.metadata.common.service.impl.InMemoryTransactionManager;

/**
 * Keeps the permissions in memory; one permission per URI and recipient.
 * The start-up permissions come from the wiring (setPermissions).
 */
public class ObjectPermissionServiceImpl implements ObjectPermissionService, InMemoryTransactionManager.Snapshots {

    private final List<ObjectPermission> permissions = new ArrayList<ObjectPermission>();

    public synchronized Object takeSnapshot() {
        // A shallow copy is enough because stored entries are never changed in place here: put
        // replaces them and queries hand out copies.
        return new ArrayList<ObjectPermission>(permissions);
    }

    public synchronized void restoreSnapshot(Object snapshot) {
        permissions.clear();
        // Expects the list returned by takeSnapshot.
        permissions.addAll((List<ObjectPermission>) snapshot);
    }

    public void setPermissions(List<ObjectPermission> startPermissions) {
        for (ObjectPermission p : startPermissions) {
            // Each start entry goes through putObjectPermission, so of several entries for one URI
            // and recipient only the last is kept.
            putObjectPermission(null, p);
        }
    }

    /**
     * Compares recipients by text rather than identity: a root Role becomes "role:ROLE_USER|null",
     * a User "user:jdoe|org1", and any other object its toString, with null giving "null".
     */
    protected static String recipientKey(Object recipient) {
        if (recipient instanceof Role) {
            Role r = (Role) recipient;
            return "role:" + r.getRoleName() + "|" + r.getTenantId();
        }
        if (recipient instanceof User) {
            User u = (User) recipient;
            return "user:" + u.getUsername() + "|" + u.getTenantId();
        }
        return String.valueOf(recipient);
    }

    protected static ObjectPermission copy(ObjectPermission p) {
        ObjectPermissionImpl c = new ObjectPermissionImpl();
        c.setURI(p.getURI());
        c.setPermissionRecipient(p.getPermissionRecipient());
        c.setPermissionMask(p.getPermissionMask());
        return c;
    }

    public ObjectPermission newObjectPermission(ExecutionContext context) {
        return new ObjectPermissionImpl();
    }

    public synchronized void putObjectPermission(ExecutionContext context, ObjectPermission objPermission) {
        // Reentrant: this thread already holds the monitor, so the nested synchronized call
        // proceeds.
        deleteObjectPermission(context, objPermission);
        // Stores a copy, so later setter calls on the caller's object do not change the stored
        // entry.
        permissions.add(copy(objPermission));
    }

    public synchronized void deleteObjectPermission(ExecutionContext context, ObjectPermission objPermission) {
        String key = recipientKey(objPermission.getPermissionRecipient());
        for (Iterator<ObjectPermission> it = permissions.iterator(); it.hasNext();) {
            ObjectPermission p = it.next();
            if (p.getURI().equals(objPermission.getURI()) && recipientKey(p.getPermissionRecipient()).equals(key)) {
                it.remove();
            }
        }
    }

    public synchronized List getObjectPermissionsForRecipient(ExecutionContext context, Object recipient) {
        List list = new ArrayList();
        for (ObjectPermission p : permissions) {
            // Matching uses recipientKey, so a different Role object with the same name and tenant
            // still matches.
            if (recipient == null || recipientKey(p.getPermissionRecipient()).equals(recipientKey(recipient))) {
                list.add(copy(p));
            }
        }
        return list;
    }

    public synchronized List getObjectPermissionsForObject(ExecutionContext context, Object targetObject) {
        // An InternalURIDefinition for "/a" is matched as "repo:/a"; any other argument that is
        // not a String throws ClassCastException.
        String uri = targetObject instanceof InternalURI ? ((InternalURI) targetObject).getURI() : (String) targetObject;
        List list = new ArrayList();
        for (ObjectPermission p : permissions) {
            if (p.getURI().equals(uri)) {
                list.add(copy(p));
            }
        }
        return list;
    }
}
