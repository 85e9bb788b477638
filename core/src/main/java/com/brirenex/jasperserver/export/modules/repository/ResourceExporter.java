/*
 * Writes repository folders and resources, each with its permissions, as bean files under the
 * resources directory, and lists them as folder and resource index elements. Named folders are
 * walked recursively: each folder is written at once, while the resources found in it are only
 * queued. After all named URIs are handled, the queue is drained, and exporting a file resource
 * that refers to another resource queues that one too, so it is exported even when it lies outside
 * the named folders. The queue and the set of queued URIs are shared state that keeps each URI
 * exported at most once.
 */
package com.brirenex.jasperserver.export.modules.repository;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.export.modules.BaseExporterModule;
import com.brirenex.jasperserver.export.modules.repository.beans.PermissionRecipient;
import com.brirenex.jasperserver.export.modules.repository.beans.RepositoryObjectPermissionBean;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceBean;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceReferenceBean;
import com.brirenex.jasperserver.export.util.PathUtils;

/**
 * Exports repository resources; resources referred to from outside the exported folders are
 * queued to be exported too.
 */
public class ResourceExporter extends BaseExporterModule {

    /** Comma-separated repository URIs (folders with everything under them, or resources). */
    public static final String URIS_ARG = "uris";

    private ResourceModuleConfiguration configuration;
    protected RepositoryService repository;
    protected final Queue<String> resourceQueue = new LinkedList<String>();
    /**
     * Every URI ever queued; only a URI this set did not hold yet enters the queue.
     */
    protected final Set<String> queuedURIs = new LinkedHashSet<String>();

    public ResourceModuleConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ResourceModuleConfiguration configuration) {
        this.configuration = configuration;
    }

    public boolean toProcess() {
        // The module also runs when only the uris parameter is given, not just when the base class
        // decides so.
        return super.toProcess() || params.hasParameter(URIS_ARG);
    }

    public void process() {
        repository = configuration.getRepository();
        // The everything parameter wins over uris and exports from the root folder.
        String uris = params.hasParameter(EVERYTHING_ARG) ? "/" : params.getParameterValue(URIS_ARG);
        // The list is split on commas with no trimming: "/reports,/images/logo" gives two URIs,
        // while "/reports, /images/logo" gives a second URI starting with a space.
        for (String uri : uris.split(",")) {
            // A URI that names a folder is exported with everything under it; any other URI is
            // queued as a single resource.
            if (repository.folderExists(executionContext, uri)) {
                exportFolder(uri);
            } else {
                queueResource(uri);
            }
        }
        // Draining runs until the queue is empty, which also covers resources queued while others
        // are exported; since queueResource rejects URIs already seen, reference cycles cannot
        // loop forever.
        while (!resourceQueue.isEmpty()) {
            exportResource(resourceQueue.poll());
        }
    }

    protected void exportFolder(String uri) {
        // The folder's own bean goes to its own directory under the configured folder file name,
        // and its index element is added before any of its subfolders', so parents come first in
        // the index.
        write(repository.getFolder(executionContext, uri), uri, configuration.getFolderFileName());
        indexElement.addElement("folder").setText(uri);
        for (Iterator it = repository.getResources(executionContext, uri).iterator(); it.hasNext();) {
            queueResource(((Resource) it.next()).getURIString());
        }
        for (Iterator it = repository.getSubFolders(executionContext, uri).iterator(); it.hasNext();) {
            exportFolder(((Folder) it.next()).getURIString());
        }
    }

    protected void exportResource(String uri) {
        Resource resource = repository.getResource(executionContext, uri);
        if (resource == null) {
            commandOut.warn("Resource " + uri + " not found, skipping");
            return;
        }
        if (resource instanceof FileResource && ((FileResource) resource).isReference()) {
            handleExternalReference(new ResourceReference(((FileResource) resource).getReferenceURI()));
        }
        // The file lands in the directory of the resource's parent folder as <name>.xml;
        // ResourceImporter finds it again by splitting the index URI at its last slash.
        write(resource, resource.getParentFolder(), resource.getName() + ".xml");
        indexElement.addElement("resource").setText(uri);
    }

    protected void write(Resource resource, String folderURI, String fileName) {
        ResourceBean bean = new ResourceBean();
        bean.setResource(resource);
        List permissions = configuration.getPermissionService().getObjectPermissionsForObject(executionContext, resource);
        RepositoryObjectPermissionBean[] permissionBeans = new RepositoryObjectPermissionBean[permissions.size()];
        for (int i = 0; i < permissionBeans.length; i++) {
            permissionBeans[i] = createPermissionBean((ObjectPermission) permissions.get(i));
        }
        bean.setPermissions(permissionBeans);
        String dir = PathUtils.concatPaths(configuration.getResourcesDirName(), folderURI);
        mkdir(dir);
        serialize(bean, dir, fileName, configuration.getSerializer());
    }

    protected RepositoryObjectPermissionBean createPermissionBean(ObjectPermission permission) {
        PermissionRecipient recipient = new PermissionRecipient();
        Object object = permission.getPermissionRecipient();
        // Any recipient that is not a User is cast to Role.
        if (object instanceof User) {
            recipient.setRecipientType(PermissionRecipient.TYPE_USER);
            recipient.setRecipientName(((User) object).getUsername());
            recipient.setTenantId(((User) object).getTenantId());
        } else {
            recipient.setRecipientType(PermissionRecipient.TYPE_ROLE);
            recipient.setRecipientName(((Role) object).getRoleName());
            recipient.setTenantId(((Role) object).getTenantId());
        }
        RepositoryObjectPermissionBean bean = new RepositoryObjectPermissionBean();
        bean.setRecipient(recipient);
        bean.setPermissionMask(permission.getPermissionMask());
        return bean;
    }

    protected void queueResource(String uri) {
        if (queuedURIs.add(uri)) {
            resourceQueue.add(uri);
        }
    }

    protected ResourceReferenceBean handleExternalReference(ResourceReference reference) {
        String uri = reference.getReferenceURI();
        queueResource(uri);
        return new ResourceReferenceBean(uri);
    }
}
