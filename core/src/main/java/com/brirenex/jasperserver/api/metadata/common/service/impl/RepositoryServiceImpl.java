/*
 * Serves the repository from two URI-sorted maps, one of folders and one of resources, with each
 * public operation synchronized on this object. Saves store a clone and reads return a clone
 * through copy, so callers never hold the stored objects. copyFolder, moveFolder and deleteFolder
 * select the affected entries by path prefix through RepositoryUtils. A move also rewrites the
 * object permissions stored for URIs under the moved folder. As an
 * InMemoryTransactionManager.Snapshots service, it lets a transaction copy both maps and put them
 * back on rollback.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FolderImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.util.RepositoryUtils;
import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;

/**
 * Keeps the repository in memory: folders and resources by URI. A folder's parent must exist.
 * The start-up folders come from the wiring (setFolders). Callers get copies.
 */
public class RepositoryServiceImpl implements RepositoryService, InMemoryTransactionManager.Snapshots {

    /**
     * Sorted by URI, so a folder always precedes everything under it ("/a" sorts before "/a/b"),
     * which copyFolder relies on.
     */
    private final Map<String, Folder> folders = new TreeMap<String, Folder>();
    private final Map<String, Resource> resources = new TreeMap<String, Resource>();

    /**
     * Needed only by moveFolder.
     */
    private ObjectPermissionService permissionService;

    public void setPermissionService(ObjectPermissionService permissionService) {
        this.permissionService = permissionService;
    }

    public RepositoryServiceImpl() {
        // The root has no parent and the name "/", so its URI string is "/", and saveFolder lets
        // it through without a parent check.
        FolderImpl root = new FolderImpl();
        root.setName("/");
        folders.put("/", root);
    }

    public synchronized Object takeSnapshot() {
        // Copies the maps but not the objects in them. Stored objects are clones made on save and
        // never handed out, so the snapshot does not change afterwards.
        return new Map[] { new TreeMap<String, Folder>(folders), new TreeMap<String, Resource>(resources) };
    }

    public synchronized void restoreSnapshot(Object snapshot) {
        folders.clear();
        folders.putAll(((Map[]) snapshot)[0]);
        resources.clear();
        resources.putAll(((Map[]) snapshot)[1]);
    }

    /**
     * Each folder is checked against folders saved so far, so the list must name parents before
     * children or a JSException is thrown.
     */
    public void setFolders(List<Folder> startFolders) {
        for (Folder folder : startFolders) {
            saveFolder(null, folder);
        }
    }

    protected static <T extends Resource> T copy(T resource) {
        // Any Resource that is not a ResourceImpl fails here with ClassCastException.
        return resource == null ? null : (T) ((ResourceImpl) resource).clone();
    }

    public synchronized Folder getFolder(ExecutionContext context, String folderURI) {
        return copy(folders.get(folderURI));
    }

    public synchronized boolean folderExists(ExecutionContext context, String folderURI) {
        return folders.containsKey(folderURI);
    }

    public synchronized void saveFolder(ExecutionContext context, Folder folder) {
        String uri = folder.getURIString();
        // Example: saving "/a/b" needs "/a" to exist already; only "/" is exempt.
        if (!"/".equals(uri) && !folders.containsKey(folder.getParentFolder())) {
            throw new JSException("Parent folder " + folder.getParentFolder() + " of " + uri + " not found");
        }
        // Replaces any folder at the same URI; the stored clone is unaffected by later changes to
        // the argument.
        folders.put(uri, copy(folder));
    }

    public synchronized List getSubFolders(ExecutionContext context, String folderURI) {
        List list = new ArrayList();
        for (Folder folder : folders.values()) {
            // Direct children only. The root has no parent, so it is never listed.
            if (folderURI.equals(folder.getParentFolder())) {
                list.add(copy(folder));
            }
        }
        return list;
    }

    public synchronized void copyFolder(ExecutionContext context, String sourceURI, String destinationURI) {
        if (!folders.containsKey(sourceURI)) {
            throw new JSException("Folder " + sourceURI + " not found");
        }
        // Checking before any write means a rejected copy changes nothing.
        if (folders.containsKey(destinationURI)) {
            throw new JSException("Folder " + destinationURI + " already exists");
        }
        // Iterates over a copy because saveFolder adds to the map during the loop. Sorted order
        // saves each new parent before its children.
        for (Folder folder : new ArrayList<Folder>(folders.values())) {
            if (RepositoryUtils.isAncestorOrEqual(sourceURI, folder.getURIString())) {
                Folder c = copy(folder);
                // Swaps the source prefix for the destination: copying "/a" to "/b" maps "/a/x" to
                // "/b/x".
                c.setURIString(destinationURI + folder.getURIString().substring(sourceURI.length()));
                saveFolder(context, c);
            }
        }
        for (Resource resource : new ArrayList<Resource>(resources.values())) {
            if (RepositoryUtils.isAncestorOrEqual(sourceURI, resource.getURIString())) {
                Resource c = copy(resource);
                c.setURIString(destinationURI + resource.getURIString().substring(sourceURI.length()));
                // Put directly without a parent check; the first loop already created every
                // destination folder.
                resources.put(c.getURIString(), c);
            }
        }
    }

    /** A folder's move takes along the permissions kept for it and its content. */
    public synchronized void moveFolder(ExecutionContext context, String sourceURI, String destinationFolderURI) {
        // The folder keeps its name under the new parent: "/reports/sales" into "/archive" gives
        // "/archive/sales", and into "/" gives "/sales".
        String destinationURI = RepositoryUtils.concatenatePaths(destinationFolderURI, "/" + RepositoryUtils.getName(sourceURI));
        // Copy runs before delete, so a copy that throws (existing destination) leaves the source
        // in place.
        copyFolder(context, sourceURI, destinationURI);
        deleteFolder(context, sourceURI);
        for (Object item : permissionService.getObjectPermissionsForRecipient(context, null)) {
            ObjectPermission permission = (ObjectPermission) item;
            // Splits off everything up to and including the first ":", e.g. "repo:" from
            // "repo:/reports/sales". With no colon the protocol is empty and the whole URI is the
            // path.
            String protocol = permission.getURI().substring(0, permission.getURI().indexOf(':') + 1);
            String path = permission.getURI().substring(protocol.length());
            if (RepositoryUtils.isAncestorOrEqual(sourceURI, path)) {
                // The permission is deleted while it still carries its old URI, then put back with
                // the new one.
                permissionService.deleteObjectPermission(context, permission);
                // Same prefix swap as copyFolder: "/reports/sales/q1" becomes "/archive/sales/q1".
                permission.setURI(protocol + destinationURI + path.substring(sourceURI.length()));
                permissionService.putObjectPermission(context, permission);
            }
        }
    }

    public synchronized void deleteFolder(ExecutionContext context, String folderURI) {
        if ("/".equals(folderURI)) {
            throw new JSException("The root folder can't be deleted");
        }
        for (Iterator<String> it = folders.keySet().iterator(); it.hasNext();) {
            // Removes the folder and every folder below it. "/a" does not match "/ab" because the
            // test needs a slash after the prefix.
            if (RepositoryUtils.isAncestorOrEqual(folderURI, it.next())) {
                it.remove();
            }
        }
        // Resources below the folder go too. An unknown folder URI removes nothing and raises no
        // error.
        for (Iterator<String> it = resources.keySet().iterator(); it.hasNext();) {
            if (RepositoryUtils.isAncestorOrEqual(folderURI, it.next())) {
                it.remove();
            }
        }
    }

    public synchronized List getResources(ExecutionContext context, String folderURI) {
        List list = new ArrayList();
        for (Resource resource : resources.values()) {
            // Direct children only; resources in subfolders are not listed.
            if (folderURI.equals(resource.getParentFolder())) {
                list.add(copy(resource));
            }
        }
        return list;
    }

    public synchronized Resource getResource(ExecutionContext context, String uri) {
        return copy(resources.get(uri));
    }

    public synchronized void saveResource(ExecutionContext context, Resource resource) {
        // A resource needs an existing parent folder.
        if (!folders.containsKey(resource.getParentFolder())) {
            throw new JSException("Folder " + resource.getParentFolder() + " not found");
        }
        // Replaces any resource at the same URI.
        resources.put(resource.getURIString(), copy(resource));
    }

    public synchronized void deleteResource(ExecutionContext context, String uri) {
        // A missing URI is ignored.
        resources.remove(uri);
    }
}
