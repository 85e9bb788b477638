/*
 * Holds the services, serializer and file layout shared by ResourceExporter and ResourceImporter.
 * The repository and permission service serve both; the authority service is used by the importer
 * to find permission recipients. Both sides must share the directory names and serializer for an
 * import to read what an export wrote.
 */
package com.brirenex.jasperserver.export.modules.repository;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.export.modules.common.ObjectSerializer;

/**
 * Settings of the repository export and import.
 */
public class ResourceModuleConfiguration {

    private RepositoryService repository;
    private UserAuthorityService authorityService;
    private ObjectPermissionService permissionService;
    private ObjectSerializer serializer;
    /**
     * Root of the per-folder directories; each repository folder gets a directory below it, built
     * with PathUtils.concatPaths from this name and the folder URI.
     */
    private String resourcesDirName = "resources";
    /**
     * Each folder's own bean is stored under this name in that folder's directory, next to the
     * <name>.xml files of its resources.
     */
    private String folderFileName = ".folder.xml";

    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public UserAuthorityService getAuthorityService() {
        return authorityService;
    }

    public void setAuthorityService(UserAuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    public ObjectPermissionService getPermissionService() {
        return permissionService;
    }

    public void setPermissionService(ObjectPermissionService permissionService) {
        this.permissionService = permissionService;
    }

    public ObjectSerializer getSerializer() {
        return serializer;
    }

    public void setSerializer(ObjectSerializer serializer) {
        this.serializer = serializer;
    }

    public String getResourcesDirName() {
        return resourcesDirName;
    }

    public void setResourcesDirName(String resourcesDirName) {
        this.resourcesDirName = resourcesDirName;
    }

    public String getFolderFileName() {
        return folderFileName;
    }

    public void setFolderFileName(String folderFileName) {
        this.folderFileName = folderFileName;
    }
}
