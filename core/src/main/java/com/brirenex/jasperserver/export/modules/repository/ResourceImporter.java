/*
 * Recreates the exported folders and resources in the repository, optionally moved under the
 * prepend-path parameter. All folder index elements are imported before any resource element. Bean
 * files are always found by the URI written in the index, while the objects are saved under the
 * prepended path. Folders missing above a folder or resource are created on the way, and each
 * permission from a bean is granted again to the user or role it names, looked up by name in the
 * running server.
 */
package com.brirenex.jasperserver.export.modules.repository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.InternalURI;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FolderImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.export.modules.BaseImporterModule;
import com.brirenex.jasperserver.export.modules.ImporterModuleContext;
import com.brirenex.jasperserver.export.modules.common.TenantQualifiedName;
import com.brirenex.jasperserver.export.modules.repository.beans.PermissionRecipient;
import com.brirenex.jasperserver.export.modules.repository.beans.RepositoryObjectPermissionBean;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceBean;
import com.brirenex.jasperserver.export.util.PathUtils;

/**
 * Imports the repository folders and resources listed in the index (under an optional
 * prepended path) and the permissions given on them.
 */
public class ResourceImporter extends BaseImporterModule {

    private ResourceModuleConfiguration configuration;
    protected RepositoryService repository;
    protected String prependPath;
    /**
     * URIs as listed in the index, without the prepended path, in the order they were imported.
     */
    protected final Set<String> importedURIs = new LinkedHashSet<String>();

    public ResourceModuleConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ResourceModuleConfiguration configuration) {
        this.configuration = configuration;
    }

    public void init(ImporterModuleContext moduleContext) {
        super.init(moduleContext);
        repository = configuration.getRepository();
        // Null when the parameter is absent, which leaves every URI as exported.
        prependPath = params.getParameterValue("prepend-path");
    }

    public List<String> process() {
        List<String> messages = new ArrayList<String>();
        for (Iterator it = indexElement.elementIterator("folder"); it.hasNext();) {
            String uri = ((Element) it.next()).getText();
            importFolder(uri, true);
            messages.add("Imported folder " + uri);
        }
        for (Iterator it = indexElement.elementIterator("resource"); it.hasNext();) {
            String uri = ((Element) it.next()).getText();
            importResource(uri);
            messages.add("Imported resource " + uri);
        }
        return messages;
    }

    protected String prependedPath(String uri) {
        // With prepend-path set to "/backup", the root "/" maps to "/backup" itself, and any other
        // URI is joined to "/backup" by PathUtils.concatPaths.
        return prependPath == null ? uri : "/".equals(uri) ? prependPath : PathUtils.concatPaths(prependPath, uri);
    }

    protected ResourceBean readBean(String folderURI, String fileName) {
        // The directory under the resources directory matches the exported folder URI, not the
        // prepended one.
        return (ResourceBean) deserialize(PathUtils.concatPaths(configuration.getResourcesDirName(), folderURI), fileName,
                configuration.getSerializer());
    }

    protected void importFolder(String uri, boolean detailsRequired) {
        String path = prependedPath(uri);
        ResourceBean bean = readBean(uri, configuration.getFolderFileName());
        Folder folder = createFolder(path);
        // The root and folders that already exist are not saved again, but their permissions are
        // still granted below.
        if (!"/".equals(path) && !repository.folderExists(executionContext, path)) {
            folder.setLabel(bean.getResource().getLabel());
            folder.setDescription(bean.getResource().getDescription());
            ensureFolder(folder.getParentFolder());
            repository.saveFolder(executionContext, folder);
        }
        setPermissions(folder, bean.getPermissions(), true);
        importedURIs.add(uri);
    }

    protected void importResource(String uri) {
        // The index URI is split at its last slash: "/reports/sales" reads sales.xml from the
        // folder "/reports"; a top-level "/logo" gives an empty folder part.
        ResourceBean bean = readBean(uri.substring(0, uri.lastIndexOf('/')), uri.substring(uri.lastIndexOf('/') + 1) + ".xml");
        Resource resource = bean.getResource();
        resource.setURIString(prependedPath(uri));
        if (resource instanceof FileResource && ((FileResource) resource).isReference()) {
            // the export brings the referred resource along, so it lands under the same path
            ((FileResource) resource).setReferenceURI(prependedPath(((FileResource) resource).getReferenceURI()));
        }
        // Missing parent folders are created, with labels taken from their names, before the
        // resource is saved.
        ensureFolder(resource.getParentFolder());
        repository.saveResource(executionContext, resource);
        setPermissions(resource, bean.getPermissions(), true);
        importedURIs.add(uri);
    }

    /** Creates a missing folder and its missing parents (a resource may come without its folder). */
    protected void ensureFolder(String path) {
        // Recursion stops at a null path or at the first folder that exists; each missing parent
        // is saved before its child, so for a missing "/a/b" under a missing "/a", "/a" is saved
        // first.
        if (path != null && !repository.folderExists(executionContext, path)) {
            Folder folder = createFolder(path);
            ensureFolder(folder.getParentFolder());
            repository.saveFolder(executionContext, folder);
        }
    }

    protected Folder createFolder(String uri) {
        FolderImpl folder = new FolderImpl();
        folder.setURIString(uri);
        // The label is read back from the folder after its URI is set, so it is the name
        // FolderImpl derives from that URI.
        folder.setLabel(folder.getName());
        return folder;
    }

    /**
     * Both lookups pass only the name part to the authority service; the organization id of the
     * qualified name is not used.
     */
    protected Role loadRole(TenantQualifiedName roleName) {
        return configuration.getAuthorityService().getRole(executionContext, roleName.getName());
    }

    protected User loadUser(TenantQualifiedName username) {
        return configuration.getAuthorityService().getUser(executionContext, username.getName());
    }

    protected void setPermissions(InternalURI object, RepositoryObjectPermissionBean[] permissions, boolean checkExisting) {
        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                setPermission(object, permissions[i], checkExisting);
            }
        }
    }

    protected void setPermission(InternalURI object, RepositoryObjectPermissionBean permissionBean, boolean checkExisting) {
        PermissionRecipient recipient = permissionBean.getRecipient();
        TenantQualifiedName name = new TenantQualifiedName(recipient.getTenantId(), recipient.getRecipientName());
        // The user type selects a user lookup; any other recipient type is looked up as a role.
        Object permissionRecipient = PermissionRecipient.TYPE_USER.equals(recipient.getRecipientType())
                ? (Object) loadUser(name) : loadRole(name);
        // A recipient missing from this server drops just that one permission with a warning; the
        // rest are still granted.
        if (permissionRecipient == null) {
            commandOut.warn("Permission recipient " + recipient.getRecipientName() + " not found, skipping permission on " + object.getURI());
            return;
        }
        ObjectPermission permission = configuration.getPermissionService().newObjectPermission(executionContext);
        // The object's URI is already the prepended path, since importFolder and importResource
        // set it before calling here.
        permission.setURI(object.getURI());
        permission.setPermissionRecipient(permissionRecipient);
        permission.setPermissionMask(permissionBean.getPermissionMask());
        configuration.getPermissionService().putObjectPermission(executionContext, permission);
    }
}
