/*
 * Manages tenants (organizations) in the repository: it creates them by copying a template folder
 * tree and the template's permission entries from the parent, renames them, deletes them with all
 * their subtenants, and saves users. The class-level transaction is read-only with SUPPORTS, and
 * each writing method overrides it with a REQUIRED, writable transaction. executeCommand lets a
 * Command call several of these operations through this object inside one transaction. Each
 * create, update and delete records an audit event before the tenant is saved or removed. Every
 * collaborator is injected through a setter and must be set before any method runs.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FolderImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.security.JasperServerPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.war.common.ConfigurationBean;
import com.brirenex.jasperserver.war.common.JasperServerUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Default facade service implementation.
 */
@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
public class MultiTenancyFacadeService implements MultiTenancyService, MultiTenancyService.ServiceOperations {

    /**
     * Absolute path of the organizations folder; substring(1) gives "organizations", which is used
     * both as a folder name and as a path segment under a parent's folder.
     */
    protected final static String ORG_DIR = "/organizations";
    /**
     * Appended to an organizations folder path, for example "/organizations" + "/org_template" =
     * "/organizations/org_template".
     */
    protected final static String FOLDER_TEMPLATE = "/org_template";

    private static final Log log = LogFactory.getLog(MultiTenancyFacadeService.class);

    private TenantService tenantService;
    private RepositoryService repositoryService;
    private UserAuthorityService userAuthorityService;
    private ObjectPermissionService objectPermissionService;
    private ConfigurationBean configurationBean;
    private MTThemePropagator mtThemePropagator;

    /**
     * When true, createTenant builds the id of a nested tenant as the parent id, an underscore and
     * the given id. Top-level ids are never prefixed.
     */
    private boolean addParentIdAsPrefix;

    private AuditContext auditContext;
    
    @Override
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public Object executeCommand(Command command) {
        // The command gets this object as its ServiceOperations, so every call it makes runs
        // inside the transaction started or joined here.
        return command.execute(this);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public Tenant getTenant(ExecutionContext context, String tenantId) {
        return tenantService.getTenant(context, tenantId);
    }
    
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public Tenant getDefaultTenant(ExecutionContext context) {
        return tenantService.getDefaultTenant(context);
    }
    
    @Override
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void createUser(ExecutionContext context, User userInfo) {
        if (log.isDebugEnabled()) {
            log.debug("Saving user " + userInfo.getUsername() + " of tenant " + userInfo.getTenantId());
        }
        
        userAuthorityService.putUser(null, userInfo);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public Tenant createTenant(ExecutionContext context, Tenant tenant, boolean createTenantTemplateFolder) {
        // A new context is built and the caller's attributes are copied into it. It is then tagged
        // PRIVILEGED_OPERATION, and every lookup and save in this method uses it.
        ExecutionContext specCtx = JasperServerUtil.getExecutionContext();
        if (context != null && context.getAttributes() != null)
            specCtx.getAttributes().addAll(context.getAttributes());
        specCtx.getAttributes().add("PRIVILEGED_OPERATION");

        // The parent id must name an existing tenant, because the returned tenant is dereferenced
        // on the next line.
        Tenant parentTenant = tenantService.getTenant(specCtx, tenant.getParentId());

        // Makes the parent folder end in exactly one slash: "/" stays "/", while
        // "/organizations/a" becomes "/organizations/a/".
        String parentTenantFolderUri = "/".equals(parentTenant.getTenantFolderUri()) ? "/" : parentTenant.getTenantFolderUri() + "/";
        String treeUri = null;
        String folderUri = null;
        
        // A top-level tenant goes straight under /organizations. For id "acme" the folder is
        // "/organizations/acme" and the tenant URI base is "/".
        if ("organizations".equals(tenant.getParentId())){
            
            folderUri = ORG_DIR + "/" + tenant.getId();
            treeUri = "/";
        }
        else {
            
            // A nested tenant goes under its parent's own organizations folder. For example,
            // parent folder "/organizations/a" and id "b" give "/organizations/a/organizations/b".
            folderUri = parentTenantFolderUri + ORG_DIR.substring(1) + "/" + tenant.getId();
            treeUri = "/".equals(parentTenant.getTenantUri())? "/" : parentTenant.getTenantUri() + "/";
            // check existence of the parent's organizations folder
        
            if (repositoryService.getFolder(specCtx, parentTenantFolderUri + ORG_DIR.substring(1)) == null){
            // create organizations folder
                Folder orgFolder = new FolderImpl();
                orgFolder.setName(ORG_DIR.substring(1));
                orgFolder.setLabel("Organizations");
                orgFolder.setDescription(tenant.getTenantDesc());
                orgFolder.setParentFolder(parentTenant.getTenantFolderUri());
                repositoryService.saveFolder(specCtx, orgFolder);
            }
        }
        
        // The template comes from the parent's organizations folder, for example
        // "/organizations/a/organizations/org_template". For a root parent it is
        // "/organizations/org_template".
        String parentFolderTemplate = parentTenantFolderUri + ORG_DIR.substring(1) + FOLDER_TEMPLATE;
        repositoryService.copyFolder(specCtx, parentFolderTemplate, folderUri);
        
        // The copied folder is relabelled with the tenant's display name. The label is skipped if
        // the folder cannot be read back.
        Folder fd = repositoryService.getFolder(specCtx, folderUri);
        if (fd != null){
            fd.setLabel(tenant.getTenantName());
            repositoryService.saveFolder(specCtx, fd);            
        }

        // copy ACE's too
        List objList = objectPermissionService.getObjectPermissionsForRecipient(specCtx, null);
        if (objList != null) {
            // Only entries whose URI starts with "repo:/organizations/org_template/" are mirrored.
            // The trailing slash excludes the entry on the template folder itself. For example,
            // "repo:/organizations/org_template/reports" gives pathTail "reports" and becomes
            // "repo:/organizations/acme/reports".
            String templateFolder = "repo:" + ORG_DIR + FOLDER_TEMPLATE + "/"; 
            Iterator iter = objList.iterator();
            while (iter.hasNext()) {
                // create new OP
                ObjectPermission op = (ObjectPermission) iter.next();
                String origURI = op.getURI();
                if (origURI.startsWith(templateFolder)){
                    String pathTail = origURI.substring(templateFolder.length());
                    ObjectPermission top = objectPermissionService.newObjectPermission(specCtx);
                    top.setURI("repo:" + folderUri + "/" + pathTail);
                    top.setPermissionRecipient(op.getPermissionRecipient());
                    top.setPermissionMask(op.getPermissionMask());
                    objectPermissionService.putObjectPermission(specCtx, top);
                }                
            }
        }
        
        // Optionally gives the new tenant its own organizations folder and template copy, so that
        // it can later parent tenants of its own.
        if (createTenantTemplateFolder)
            createTenantTemplateFolder(specCtx, parentFolderTemplate, folderUri, tenant.getTenantDesc(), objList);
        
        String newTenantId;
        // For example, parent "a", id "b" and the flag on give "a_b". The folder path above was
        // already built from the unprefixed id "b".
        if (!"organizations".equals(tenant.getParentId())  && addParentIdAsPrefix) {
            newTenantId = tenant.getParentId() + "_" + tenant.getId();
        } else {
            newTenantId = tenant.getId();
        }

        // The final id, URI and folder are written only after all folders exist. For example, tree
        // URI "/a/" and id "a_b" give tenant URI "/a/a_b".
        tenant.setId(newTenantId);
        tenant.setTenantUri(treeUri + newTenantId);
        tenant.setTenantFolderUri(folderUri);
        tenant.setTheme(configurationBean.getThemeDefaultName());
        
        // The audit event carries the final id and is recorded before the tenant is saved.
        addParamsToOrganizationEvent("createOrganization", tenant);
         
        tenantService.putTenant(specCtx, tenant);
        // The default theme is assembled after the tenant is stored, using the final id.
        mtThemePropagator.assembleDefaultTheme(specCtx, tenant.getId());

        return tenant;
    }
    
    /**
     * Runs the named audit operation and adds the tenant's id and description as properties of its
     * event.
     */
    private void addParamsToOrganizationEvent( final String operation, final Tenant tenant ) {
            auditContext.doInAuditContext(operation, 
                new AuditContext.AuditContextCallbackWithEvent() {
                    public void execute(AuditEvent auditEvent) {
                        auditContext.addPropertyToAuditEvent("tenantId", tenant.getId(), auditEvent);
                        auditContext.addPropertyToAuditEvent("tenantDesc", tenant.getTenantDesc(), auditEvent);
                }});
    }

    /**
     * Creates "<orgUri>/organizations" and copies the parent template to
     * "<orgUri>/organizations/org_template". It then mirrors the template's permission entries
     * onto the copy using the caller's list, which may be null. For example,
     * "repo:/organizations/org_template/x" becomes
     * "repo:/organizations/acme/organizations/org_template/x".
     */
    protected void createTenantTemplateFolder(ExecutionContext context, String parentFolderTemplateUri, String orgUri, String tenantDesc, List objList){

        // create organizations folder
        Folder orgFolder = new FolderImpl();
        orgFolder.setName(ORG_DIR.substring(1));
        orgFolder.setLabel("Organizations");
        orgFolder.setDescription(tenantDesc);
        orgFolder.setParentFolder(orgUri);
        repositoryService.saveFolder(null, orgFolder);
        repositoryService.copyFolder(null, parentFolderTemplateUri, orgUri + "/" + ORG_DIR.substring(1) + FOLDER_TEMPLATE);
        
        // copy ACE's too
        if (objList != null) {
            String templateFolder = "repo:" + ORG_DIR + FOLDER_TEMPLATE + "/"; 
            String pathHead = orgUri + "/" + ORG_DIR.substring(1) + FOLDER_TEMPLATE;
            Iterator iter = objList.iterator();
            while (iter.hasNext()) {
                // create new OP
                ObjectPermission op = (ObjectPermission) iter.next();
                String origURI = op.getURI();
                if (origURI.startsWith(templateFolder)){
                    String pathTail = origURI.substring(templateFolder.length());
                    ObjectPermission top = objectPermissionService.newObjectPermission(null);
                    top.setURI("repo:" + pathHead + "/" + pathTail);
                    top.setPermissionRecipient(op.getPermissionRecipient());
                    top.setPermissionMask(op.getPermissionMask());
                    objectPermissionService.putObjectPermission(context, top);
                }                
            }
        }

        // set a zero permission mask for ROLE_USER on the copied template folder
        Role userRole = userAuthorityService.getRole(null, "ROLE_USER");
        ObjectPermission top = objectPermissionService.newObjectPermission(null);
        top.setURI("repo:" + orgUri + "/" + ORG_DIR.substring(1) + FOLDER_TEMPLATE);
        top.setPermissionRecipient(userRole);
        top.setPermissionMask(JasperServerPermission.NOTHING.getMask());
        objectPermissionService.putObjectPermission(context, top);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public Tenant updateTenant(ExecutionContext context, Tenant tenantInfo) {
        // The stored tenant must exist. Only the alias, name, description and note are copied,
        // plus the theme when it is non-null. The id, parent and URIs keep their stored values.
        Tenant aTenant = tenantService.getTenant(null, tenantInfo.getId());
        aTenant.setAlias(tenantInfo.getAlias());
        aTenant.setTenantName(tenantInfo.getTenantName());
        aTenant.setTenantDesc(tenantInfo.getTenantDesc());
        aTenant.setTenantNote(tenantInfo.getTenantNote());
        // A null theme in the input keeps the tenant's current theme.
        if (tenantInfo.getTheme() != null) {
            aTenant.setTheme(tenantInfo.getTheme());
        }
        
        addParamsToOrganizationEvent("updateOrganization", aTenant);
        tenantService.putTenant(null, aTenant);
        // Keeps the tenant folder's label in step with the new name. Nothing is done if the folder
        // is not found.
        Folder fd = repositoryService.getFolder(null, aTenant.getTenantFolderUri());
        if (fd != null){
            fd.setLabel(tenantInfo.getTenantName());
            repositoryService.saveFolder(null, fd);            
        }        
        return aTenant;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
    public void deleteTenant(ExecutionContext context, String tenantId) {
        Tenant tenant = tenantService.getTenant(context, tenantId);
        // A tenant that is not found is logged and ignored, without an exception.
        if(tenant == null) {
            if(log.isInfoEnabled()) log.info("Tenant " + tenantId + " not found for deletion");
            return;
        }
        deleteTenant(context, tenant);
    
    }
    
    /**
     * Deletes depth-first: every subtenant, recursively, is removed before this tenant, and each
     * level records its own audit event. Within a level, the folder is deleted before the tenant
     * record.
     */
    protected void deleteTenant(ExecutionContext context, Tenant tenant) {

        if(log.isDebugEnabled()) log.debug("About to delete tenant " + tenant.getId());
        List subTenants = tenantService.getSubTenantList(context, tenant.getId());
        Iterator it = subTenants.iterator();
        while(it.hasNext()) {
            Tenant subTenant = (Tenant)it.next();
            deleteTenant(context, subTenant);
        }
        
        if(log.isDebugEnabled()) log.debug("Deleting tenant folder " + tenant.getTenantFolderUri());
        addParamsToOrganizationEvent("deleteOrganization", tenant);
        repositoryService.deleteFolder(context, tenant.getTenantFolderUri());
        tenantService.deleteTenant(context, tenant.getId());
        if(log.isDebugEnabled()) log.debug("Deleted tenant " + tenant.getId());
    }

    /**
     * @return the repositoryService
     */
    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    /**
     * @param repositoryService the repositoryService to set
     */
    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    /**
     * @return the tenantService
     */
    public TenantService getTenantService() {
        return tenantService;
    }

    /**
     * @param tenantService the tenantService to set
     */
    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    /**
     * @return the ObjectPermissionService
     */
    public ObjectPermissionService getObjectPermissionService() {
        return objectPermissionService;
    }

    /**
     * @param objectPermissionService the ObjectPermissionService to set
     */
    public void setObjectPermissionService(ObjectPermissionService objectPermissionService) {
        this.objectPermissionService = objectPermissionService;
    }

    /**
     * @return the userAuthorityService
     */
    public UserAuthorityService getUserAuthorityService() {
        return userAuthorityService;
    }

    /**
     * @param userAuthorityService the userAuthorityService to set
     */
    public void setUserAuthorityService(UserAuthorityService userAuthorityService) {
        this.userAuthorityService = userAuthorityService;
    }

    /**
     * @return the addParentIdAsPrefix
     */
    public boolean isAddParentIdAsPrefix() {
        return addParentIdAsPrefix;
    }

    /**
     * @param addParentIdAsPrefix the addParentIdAsPrefix to set
     */
    public void setAddParentIdAsPrefix(boolean addParentIdAsPrefix) {
        this.addParentIdAsPrefix = addParentIdAsPrefix;
    }
    
    public void setAuditContext( AuditContext auditContext ) {
    	this.auditContext = auditContext;
    }

    /**
     * @return the configurationBean
     */
    public ConfigurationBean getConfigurationBean() {
        return configurationBean;
    }

    /**
     * @param configurationBean the configurationBean to set
     */
    public void setConfigurationBean(ConfigurationBean configurationBean) {
        this.configurationBean = configurationBean;
    }

    public MTThemePropagator getMtThemePropagator() {
        return mtThemePropagator;
    }

    public void setMtThemePropagator(MTThemePropagator mtThemePropagator) {
        this.mtThemePropagator = mtThemePropagator;
    }
    
}
