/*
 * Creates, updates and deletes tenants, each backed by a repository folder under an
 * "organizations" folder. Creation copies the parent's org_template folder to the new tenant
 * folder and re-keys every permission from the template subtree onto the copy. It can also give
 * the new tenant its own organizations folder holding a template copy, then saves the tenant
 * record and assembles its default theme. Update copies the editable fields onto the stored tenant
 * and relabels its folder. Deletion walks subtenants depth first, removing children before their
 * parent. Each create, update and delete first records an audit event carrying the tenant id and
 * description.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FolderImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.war.common.ConfigurationBean;
import com.brirenex.jasperserver.war.common.JasperServerUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Methods without their own annotation join a running transaction if there is one, read-only;
 * every method that writes overrides this with REQUIRED and readOnly=false.
 */
@Transactional(propagation=Propagation.SUPPORTS, readOnly=true)
public class MultiTenancyFacadeService implements MultiTenancyService, MultiTenancyService.ServiceOperations {

    /**
     * Used with its leading slash only for the top-level path; elsewhere substring(1) yields the
     * bare folder name "organizations" used as a path segment.
     */
    protected static final String ORG_DIR = "/organizations";
    /**
     * Appended to a tenant's organizations folder path to locate its template, e.g.
     * "/organizations" + "/org_template".
     */
    protected static final String FOLDER_TEMPLATE = "/org_template";
    private final static Log log = LogFactory.getLog(MultiTenancyFacadeService.class);

	private TenantService tenantService;
	private RepositoryService repositoryService;
	private UserAuthorityService userAuthorityService;
	private ObjectPermissionService objectPermissionService;
	private ConfigurationBean configurationBean;
	private MTThemePropagator mtThemePropagator;
	/**
	 * When true, a non-top-level tenant's id gets its parent's id as a prefix, e.g. parent "org1"
	 * and id "org2" give "org1_org2".
	 */
	private boolean addParentIdAsPrefix;
	private AuditContext auditContext;

    private boolean useBulkDelete;


    public boolean isUseBulkDelete() {
        return useBulkDelete;
    }

    public void setUseBulkDelete(boolean useBulkDelete) {
        this.useBulkDelete = useBulkDelete;
    }

    @Override
    @Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public Object executeCommand(Command command) {
		// The command receives this facade as its ServiceOperations, so all the calls it makes
		// share the single read-write transaction opened here.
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
    @Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void createUser(final ExecutionContext context, final User userInfo) {		
		if (log.isDebugEnabled()) {
            log.debug("Saving user " + userInfo.getUsername() + " of tenant " + userInfo.getTenantId());
        }

        // The caller's context is not passed on; putUser receives null.
        userAuthorityService.putUser(null, userInfo);
	}

    @Override
    @Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public Tenant createTenant(ExecutionContext context, Tenant tenant, boolean createTenantTemplateFolder) {
		// Creation runs under a fresh execution context that carries the caller's attributes plus
		// the "PRIVILEGED_OPERATION" attribute, and every repository and permission call below
		// uses it.
		ExecutionContext specCtx = JasperServerUtil.getExecutionContext();
		if(context != null && context.getAttributes() != null)
			specCtx.getAttributes().addAll(context.getAttributes());
		specCtx.getAttributes().add("PRIVILEGED_OPERATION");
		
		// The parent id must name an existing tenant, because the result is dereferenced on the
		// next line.
		Tenant parentTenant = tenantService.getTenant(specCtx, tenant.getParentId());
		// The result always ends in a separator: a root folder stays as it is, while
		// "/organizations/org1" becomes "/organizations/org1/".
		String parentTenantFolderUri = Folder.SEPARATOR.equals(parentTenant.getTenantFolderUri())?Folder.SEPARATOR:parentTenant.getTenantFolderUri()+Folder.SEPARATOR;
		String treeUri = null;
		String folderUri = null;
		
		// A parent id of "organizations" marks a top-level tenant; id "org2" gives folderUri
		// "/organizations/org2" and tree URI "/".
		if("organizations".equals(tenant.getParentId())) {
			//Top level tenant
			folderUri = ORG_DIR+Folder.SEPARATOR+tenant.getId();
			treeUri = Folder.SEPARATOR; 
		} else {
			//We have the organizations folder in every parent tenant, but the top one. top level tenant is using directly that folder 
			folderUri = parentTenantFolderUri+ORG_DIR.substring(1)+Folder.SEPARATOR+tenant.getId();
			treeUri = Folder.SEPARATOR.equals(parentTenant.getTenantUri())?Folder.SEPARATOR: parentTenant.getTenantUri()+Folder.SEPARATOR;
		}
		
		// A nested tenant's folder lives inside its parent's organizations folder, which must
		// exist before the copy below. It is created on demand with the new tenant's description.
		if(!"organizations".equals(tenant.getParentId())) {
			Folder orgFd = repositoryService.getFolder(specCtx, parentTenantFolderUri+ORG_DIR.substring(1));
			if(orgFd == null) {
				orgFd = new FolderImpl();
				
				orgFd.setName(ORG_DIR.substring(1));
				orgFd.setLabel("Organizations");
				orgFd.setDescription(tenant.getTenantDesc());

                orgFd.setParentFolder(parentTenant.getTenantFolderUri());
			
				repositoryService.saveFolder(specCtx, orgFd);
			}
		}
		
		// E.g. "/organizations/org_template" for a top-level tenant, or
		// "/organizations/org1/organizations/org_template" under org1.
		String parentFolderTemplate = parentTenantFolderUri+ORG_DIR.substring(1)+FOLDER_TEMPLATE;

		// The copy creates the tenant folder with the template's contents; it is then relabelled
		// with the tenant name if it can be read back.
		repositoryService.copyFolder(specCtx, parentFolderTemplate, folderUri);
		
		Folder fd = repositoryService.getFolder(specCtx, folderUri);
		if(fd != null){
			fd.setLabel(tenant.getTenantName());
			repositoryService.saveFolder(specCtx, fd);        
		}
				
		// Permission URIs carry a "repo:" prefix, and the trailing separator added below restricts
		// matches to entries inside the template, e.g. "repo:/organizations/org_template/".
		String templateFolder = parentFolderTemplate;
		if(!templateFolder.startsWith("repo:"))
				templateFolder = "repo:"+templateFolder;
		
		templateFolder = templateFolder+Folder.SEPARATOR;

		//Update permissions 
		//get the permissions belong to the subtree
		List objList = objectPermissionService.getObjectPermissionsForSubtree(templateFolder);
				
		if (objList != null){
            for (Object aObjList : objList) {
                ObjectPermission op = (ObjectPermission) aObjList;
                String origURI = op.getURI();
                // The tail after the template prefix is re-rooted under the new folder, e.g.
                // "repo:/organizations/org_template/reports" becomes
                // "repo:/organizations/org2/reports". Recipient and mask are copied unchanged.
                String pathTail = origURI.substring(templateFolder.length());
                ObjectPermission top = objectPermissionService.newObjectPermission(specCtx);
                top.setURI("repo:" + folderUri + Folder.SEPARATOR + pathTail);

                top.setPermissionRecipient(op.getPermissionRecipient());
                top.setPermissionMask(op.getPermissionMask());

                objectPermissionService.putObjectPermission(specCtx, top);
            }
		}
		
		//create the organizations folder with its template folder in the new tenant folder,
		//label "Organizations" and description is tenant's tenantDesc
		if(createTenantTemplateFolder)
			createTenantTemplateFolder(specCtx, parentFolderTemplate, folderUri, tenant.getTenantDesc(), objList); 
		
		// The id is chosen only after the folders exist, so folderUri keeps the bare id even when
		// a prefix is added. With parent "org1", id "org2" and prefixing on, the id and the end of
		// the tenant URI become "org1_org2", while the folder stays ".../organizations/org2".
		String newTenantId;
		if("organizations".equals(tenant.getParentId()) || !addParentIdAsPrefix)
			newTenantId = tenant.getId();
		else	
			newTenantId = tenant.getParentId()+"_"+tenant.getId();
		
		tenant.setId(newTenantId);
		tenant.setTenantUri(treeUri+newTenantId);
		tenant.setTenantFolderUri(folderUri);
        // The theme starts as the configured default, and assembleDefaultTheme runs only after
        // putTenant, using the final id.
        tenant.setTheme(configurationBean.getThemeDefaultName());

        // The audit event is filled before the save, so it carries the final, possibly prefixed
        // id.
        addParamsToOrganizationEvent("createOrganization", tenant);
		
		tenantService.putTenant(specCtx, tenant);
		
		mtThemePropagator.assembleDefaultTheme(specCtx, tenant.getId());
		
		return tenant;
	}

    private void addParamsToOrganizationEvent(String operation, final Tenant tenant) {
        // Runs the callback in the audit context for the named operation, adding tenantId and
        // tenantDesc to that event.
        auditContext.doInAuditContext(operation, new AuditContext.AuditContextCallbackWithEvent() {
            public void execute(AuditEvent auditEvent) {
                auditContext.addPropertyToAuditEvent("tenantId", tenant.getId(), auditEvent);
                auditContext.addPropertyToAuditEvent("tenantDesc", tenant.getTenantDesc(), auditEvent);
            }
        });
    }

    /*
	 * Given the parent template folder uri, create the organizations folder in tenant folder uri,
	 * e.g.of parent template folder uri: /organizations/org_template or /organizations/organization_1/organizations/org_template
	 * e.g. of tenant folder uri: /organizations/organization_1 or /organizations/organization_1/organizations/organization_2
	 */
	protected void createTenantTemplateFolder(ExecutionContext context, String parentFolderTemplateUri, String orgUri, String tenantDesc, List objList){
		//create the organizations folder
		Folder orgFolder = new FolderImpl();
		
		// The tenant's own organizations folder goes directly inside orgUri and takes the tenant
		// description.
		orgFolder.setName(ORG_DIR.substring(1));
		orgFolder.setLabel("Organizations");
		orgFolder.setDescription(tenantDesc);
			
		orgFolder.setParentFolder(orgUri);

		// Folder save and copy calls here pass null as context; the context argument reaches only
		// putObjectPermission.
		repositoryService.saveFolder(null, orgFolder);
		
		// A trailing slash is stripped from the source before copying. The destination is always
		// "<orgUri>/organizations/org_template".
		if(parentFolderTemplateUri.endsWith("/")) {
			repositoryService.copyFolder(null, parentFolderTemplateUri.substring(0, parentFolderTemplateUri.length()-1), orgUri+"/"+ORG_DIR.substring(1)+FOLDER_TEMPLATE);
		} else {		
			repositoryService.copyFolder(null, parentFolderTemplateUri, orgUri+"/"+ORG_DIR.substring(1)+FOLDER_TEMPLATE);
		}
		//Update permissions
		//add all permissions into the new tenant template folder
		if (objList != null){
			String templateFolder = "repo:" + parentFolderTemplateUri + "/";
			// With orgUri "/organizations/org2", "repo:/organizations/org_template/reports" is
			// copied to "repo:/organizations/org2/organizations/org_template/reports". The same
			// template permissions thus land on both the tenant folder and its template copy.
			String pathHead = orgUri+"/"+ORG_DIR.substring(1)+FOLDER_TEMPLATE;

            for (Object aObjList : objList) {
                ObjectPermission op = (ObjectPermission) aObjList;
                String origURI = op.getURI();

                // Only permissions inside the template folder (its URI with the "repo:" prefix)
                // are copied; the relative tail is appended under the new template path.
                if (origURI.startsWith(templateFolder)) {
                    String pathTail = origURI.substring(templateFolder.length());
                    ObjectPermission top = objectPermissionService.newObjectPermission(null);
                    top.setURI("repo:" + pathHead + "/" + pathTail);

                    top.setPermissionRecipient(op.getPermissionRecipient());
                    top.setPermissionMask(op.getPermissionMask());

                    objectPermissionService.putObjectPermission(context, top);
                }
            }
		}
		//set an empty permission mask for ROLE_USER on the new org_template folder
		Role userRole = userAuthorityService.getRole(null, "ROLE_USER");
		ObjectPermission top = objectPermissionService.newObjectPermission(null);
		top.setURI("repo:"+orgUri+"/"+ORG_DIR.substring(1)+FOLDER_TEMPLATE);
		
		top.setPermissionRecipient(userRole);
		top.setPermissionMask(0);
		
		objectPermissionService.putObjectPermission(context, top);
		
	}
	
    @Override
    @Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public Tenant updateTenant(ExecutionContext context, Tenant tenantInfo) {
		// The stored tenant must exist. Only alias, name, description, note and a non-null theme
		// are copied, so the id, parent and URIs never change here.
		Tenant aTenant = tenantService.getTenant(null, tenantInfo.getId());
		aTenant.setAlias(tenantInfo.getAlias());
		aTenant.setTenantName(tenantInfo.getTenantName());
		aTenant.setTenantDesc(tenantInfo.getTenantDesc());
        aTenant.setTenantNote(tenantInfo.getTenantNote());
		
		//set theme
		if(tenantInfo.getTheme()!= null) aTenant.setTheme(tenantInfo.getTheme());

        // The audit event is filled from the merged tenant before it is saved.
        addParamsToOrganizationEvent("updateOrganization", aTenant);

		tenantService.putTenant(null, aTenant);
		
		// The tenant folder is relabelled with the new name; if the folder is missing, only the
		// record is updated.
		Folder fd = repositoryService.getFolder(null, aTenant.getTenantFolderUri());
		if(fd != null){
			fd.setLabel(tenantInfo.getTenantName());
			repositoryService.saveFolder(null, fd);
		}
		
		return aTenant;
	}

    @Override
    @Transactional(propagation=Propagation.REQUIRED, readOnly=false)
	public void deleteTenant(ExecutionContext context, String tenantId) {
		// An unknown id is logged at info level and the method returns without error.
		Tenant tenant = tenantService.getTenant(context, tenantId);
		
		if (tenant == null) {
            if (log.isInfoEnabled()) {
                log.info("Tenant " + tenantId + " not found for deletion");
            }
            return;
        }

		deleteTenant(context, tenant);
	}

    /**
     * Deletion goes through this protected method, so subclasses can replace it; here it removes
     * the tenant and its whole subtree.
     */
    protected void deleteTenant(ExecutionContext context, Tenant tenant) {
        recursiveDelete(context, tenant);
    }

    /**
     * Adds the ids of every descendant, but not the tenant itself, into result in depth-first
     * pre-order, e.g. children A and B with A having child C give A, C, B.
     */
    private void collectTenants(ExecutionContext context, Tenant tenant, Collection<String> result) {
        List subTenants = tenantService.getSubTenantList(context, tenant.getId());

        for (Iterator it = subTenants.iterator(); it.hasNext();) {
            Tenant subTenant = (Tenant) it.next();
            result.add(subTenant.getId());
            collectTenants(context, subTenant, result);
        }
    }

	/**
	 * Post-order: every subtenant is deleted before its parent. Each tenant gets its own audit
	 * event, then its folder is deleted and then its record.
	 */
	private void recursiveDelete(ExecutionContext context, Tenant tenant) {
        if (log.isDebugEnabled()) {
            log.debug("About to delete tenant "+tenant.getId());
        }
        List subTenants = tenantService.getSubTenantList(context, tenant.getId());

        for (Iterator it = subTenants.iterator(); it.hasNext();) {
            Tenant subTenant = (Tenant) it.next();
            recursiveDelete(context, subTenant);
        }

        if (log.isDebugEnabled()) {
            log.debug("Deleting tenant folder "+tenant.getTenantFolderUri());
        }

        addParamsToOrganizationEvent("deleteOrganization", tenant);

        repositoryService.deleteFolder(context, tenant.getTenantFolderUri());

        tenantService.deleteTenant(context, tenant.getId());

        if (log.isDebugEnabled()) {
            log.debug("Deleted tenant "+tenant.getId());
        }
	}

    public RepositoryService getRepositoryService() {
		return repositoryService;
	}

	public void setRepositoryService(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}

	public TenantService getTenantService() {
		return tenantService;
	}

	public void setTenantService(TenantService tenantService) {
		this.tenantService = tenantService;
	}

	public ObjectPermissionService getObjectPermissionService() {
		return objectPermissionService;
	}

	public void setObjectPermissionService(
			ObjectPermissionService objectPermissionService) {
		this.objectPermissionService = objectPermissionService;
	}

	public UserAuthorityService getUserAuthorityService() {
		return userAuthorityService;
	}

	public void setUserAuthorityService(UserAuthorityService userAuthorityService) {
		this.userAuthorityService = userAuthorityService;
	}

	public boolean isAddParentIdAsPrefix() {
		return addParentIdAsPrefix;
	}

	public void setAddParentIdAsPrefix(boolean addParentIdAsPrefix) {
		this.addParentIdAsPrefix = addParentIdAsPrefix;
	}

	public void setAuditContext(AuditContext auditContext) {
		this.auditContext = auditContext;
	}

	public ConfigurationBean getConfigurationBean() {
		return configurationBean;
	}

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
