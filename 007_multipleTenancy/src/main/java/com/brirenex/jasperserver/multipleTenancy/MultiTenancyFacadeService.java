/*
 * Creates, updates and deletes organizations (tenants) together with their repository folders.
 * Creating a tenant copies the parent's org_template folder tree and its object permissions into a
 * new tenant folder, then sets the tenant's id, URI and folder, records an audit event, stores the
 * tenant and assembles its default theme. Updating changes a few tenant properties and relabels
 * the folder. Deleting removes sub-tenants depth-first before their parent. Command objects run
 * against this facade through executeCommand inside a writable transaction, and the collaborating
 * services are injected through setters.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.util.StaticExecutionContextProvider;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventType;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.RepositoryConfiguration;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FolderImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Class-level default joins an existing transaction read-only; each method that writes overrides
 * this with REQUIRED and readOnly = false.
 */
@Transactional(propagation = Propagation.SUPPORTS, readOnly = true)
public class MultiTenancyFacadeService implements MultiTenancyService,
		MultiTenancyService.ServiceOperations {
	/**
	 * ORG_DIR.substring(1), "organizations", does two jobs: it is the parent id that marks a
	 * top-level tenant, and it is the name of the folder that holds sub-tenant folders.
	 */
	protected static final String ORG_DIR = "/organizations";
	/**
	 * Appended under an organizations folder to name the template folder that is copied to seed
	 * each new tenant.
	 */
	protected static final String FOLDER_TEMPLATE = "/org_template";

	private static final Log log = LogFactory.getLog(MultiTenancyFacadeService.class);

	private TenantService tenantService;
	private RepositoryService repositoryService;
	private UserAuthorityService userAuthorityService;
	private ObjectPermissionService objectPermissionService;

	private RepositoryConfiguration configuration;
	private MTThemePropagator mtThemePropagator;


	/**
	 * When true, nested tenants (not top-level ones) get the id parentId + "_" + id.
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


    /**
     * The command receives this facade, so every ServiceOperations call it makes runs inside this
     * one writable transaction.
     */
    @Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public Object executeCommand(Command command) {
		return command.execute(this);
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public Tenant getTenant(ExecutionContext context, String tenantId) {
		return tenantService.getTenant(context, tenantId);
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public Tenant getDefaultTenant(ExecutionContext context) {
		return tenantService.getDefaultTenant(context);
	}

	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void createUser(ExecutionContext context, User userInfo) {
		if (log.isDebugEnabled()) {
			log.debug("Saving user " + userInfo.getUsername() + " of tenant "
					+ userInfo.getTenantId());
		}

		// Set the global context in order to call a method not restricted to the scope of current tenant.
		userAuthorityService.putUser(null, userInfo);
	}

	/**
	 * Precondition: tenant.getParentId() must name an existing tenant. The caller's Tenant object
	 * is changed in place (id, URIs, theme) and then returned.
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public Tenant createTenant(
			ExecutionContext context,
			Tenant tenant,
			boolean createTenantTemplateFolder
	) {
		// TODO:  check permission from context?
        ExecutionContext specCtx = StaticExecutionContextProvider.getExecutionContext();
        // just add another attributes other than existing
        if (context != null && context.getAttributes() != null) {
            // The caller's attributes are merged into the static context, so later calls carry
            // them together with the privileged marker added next.
            specCtx.getAttributes().addAll(context.getAttributes());
        }
        // bypass permission checking
        specCtx.getAttributes().add("PRIVILEGED_OPERATION");

		// The lookup must find the parent: a null result makes the next statement throw
		// NullPointerException.
		Tenant parentTenant = tenantService.getTenant(specCtx, tenant.getParentId());
		// Gives the parent folder a single trailing slash so later concatenation stays clean: "/"
		// stays "/", "/organizations/acme" becomes "/organizations/acme/".
		String parentTenantFolderUri =
			("/".equals(parentTenant.getTenantFolderUri()))
			? "/"
			: parentTenant.getTenantFolderUri() + "/";
		String treeUri = null;
        String folderUri = null;
		// Top-level tenant: parent id "organizations" and id "acme" give folderUri
		// "/organizations/acme" and treeUri "/".
		if (ORG_DIR.substring(1).equals(tenant.getParentId())) {
			folderUri = ORG_DIR + "/" + tenant.getId();
			treeUri = "/";
		} else  {
			// we support arbitrary nesting of organizations (tenants)
			// this will allow deployments where a single organization may want
			// to have its sub-tenants located under its own folder with sub-tenants.
			// e.g., parent tenant with 2 sub-tenants: organizations (virtual folder)
			//                                           |--- organizations/tenant1
			//                                           |--- organizations/tenant2
			folderUri =
					parentTenantFolderUri
							+ ORG_DIR.substring(1)
							+ "/"
							+ tenant.getId();
			// Nested example: parent URI "/acme" and parent folder "/organizations/acme" give
			// treeUri "/acme/" and folderUri "/organizations/acme/organizations/sub".
			treeUri = "/".equals(parentTenant.getTenantUri())
					? "/"
					: parentTenant.getTenantUri() + "/";
		}

		// The first sub-tenant of a nested parent creates that parent's organizations folder, so
		// the copy below has a parent to land in. Top-level tenants rely on "/organizations"
		// already existing.
		if (!ORG_DIR.substring(1).equals(tenant.getParentId())
				&& repositoryService.getFolder(specCtx, parentTenantFolderUri + ORG_DIR.substring(1)) == null) {
			Folder orgFolder = new FolderImpl();
			orgFolder.setName(ORG_DIR.substring(1));
			orgFolder.setLabel("Organizations");
			orgFolder.setDescription(tenant.getTenantDesc());
			orgFolder.setParentFolder(parentTenant.getTenantFolderUri());
			repositoryService.saveFolder(specCtx, orgFolder);
		}

		// For example "/organizations/acme/organizations/org_template"; if the parent's folder is
		// "/", it is "/organizations/org_template".
		String parentFolderTemplate = parentTenantFolderUri + ORG_DIR.substring(1) + FOLDER_TEMPLATE;
		// Copies the whole template tree, so the new tenant starts with the template's folders and
		// resources.
		repositoryService.copyFolder(
				specCtx,
				parentFolderTemplate,
				folderUri);
		// The copy keeps the template's label, so the folder is relabelled with the tenant name;
		// if no folder is found, the relabel is skipped.
		Folder fd = repositoryService.getFolder(specCtx, folderUri);
		if (fd != null) {
			fd.setLabel(tenant.getTenantName());
			repositoryService.saveFolder(specCtx, fd);
		}

		// Permission URIs use the "repo:" scheme. The trailing slash makes this a prefix for
		// entries below the template, e.g. "repo:/organizations/org_template/".
		String templateFolder =
			(parentFolderTemplate.startsWith("repo:") ? parentFolderTemplate : "repo:" + parentFolderTemplate)
			+ "/";
		List objList = objectPermissionService.getObjectPermissionsForSubtree(templateFolder);
		if (objList != null) {
			for (Iterator it = objList.iterator(); it.hasNext();) {
				ObjectPermission op = (ObjectPermission) it.next();
				String origURI = op.getURI();
				// Re-roots each permission: "repo:/organizations/org_template/reports" gives tail
				// "reports" and new URI "repo:/organizations/acme/reports".
				String pathTail = origURI.substring(templateFolder.length());
				// A fresh permission object is stored for the copy, and the template's own
				// permissions are not modified.
				ObjectPermission top = objectPermissionService.newObjectPermission(specCtx);
				top.setURI("repo:" + folderUri + "/" + pathTail);
				top.setPermissionRecipient(op.getPermissionRecipient());
				top.setPermissionMask(op.getPermissionMask());
				objectPermissionService.putObjectPermission(specCtx, top);
			}
		}

		// Optional step: gives the new tenant its own organizations/org_template, so it can later
		// seed its own sub-tenants.
		if (createTenantTemplateFolder) {
			createTenantTemplateFolder(
					specCtx,
					templateFolder,
					folderUri,
					tenant.getTenantDesc(),
					objList);
		}

		// For example, parent "acme", id "sub" and the flag set give "acme_sub". Top-level tenants
		// always keep their id.
		String newTenantId;
		if (!ORG_DIR.substring(1).equals(tenant.getParentId())
				&& addParentIdAsPrefix) {
			newTenantId = tenant.getParentId() + "_" + tenant.getId();
		} else {
			newTenantId = tenant.getId();
		}

		// Runs only after the folder work, which used the unprefixed id. So tenant "acme_sub"
		// still lives in ".../organizations/sub", and its tenant URI is "/acme/acme_sub".
		tenant.setId(newTenantId);
		tenant.setTenantUri(treeUri + newTenantId);
		tenant.setTenantFolderUri(folderUri);
		tenant.setTheme(configuration.getThemeDefaultName());

        // The audit event is filled before the tenant is stored and uses the final id.
        addParamsToOrganizationEvent(AuditEventType.CREATE_ORG.toString(), tenant);

		tenantService.putTenant(specCtx, tenant);

		// Runs after putTenant, keyed by the final tenant id.
		mtThemePropagator.assembleDefaultTheme(specCtx, tenant.getId());

		return tenant;
	}

	/**
	 * Runs the audit context for the given event type; the callback attaches the tenant's id and
	 * description to the event.
	 */
	private void addParamsToOrganizationEvent(String operation, final Tenant tenant) {
		auditContext.doInAuditContext(operation, new AuditContext.AuditContextCallbackWithEvent() {
            public void execute(AuditEvent auditEvent) {
                auditContext.addPropertyToAuditEvent("tenantId", tenant.getId(), auditEvent);
                auditContext.addPropertyToAuditEvent("tenantDesc", tenant.getTenantDesc(), auditEvent);
            }
        });
	}

	/**
	 * Receives the "repo:"-prefixed, slash-terminated template prefix from createTenant. It builds
	 * orgUri/organizations, copies the template to orgUri/organizations/org_template, copies the
	 * matching permissions, and adds one ROLE_USER permission there.
	 */
	protected void createTenantTemplateFolder(
			ExecutionContext context,
			String parentFolderTemplateUri,
			String orgUri,
			String tenantDesc,
			List objList) {
		Folder orgFolder = new FolderImpl();
		orgFolder.setName(ORG_DIR.substring(1));
		orgFolder.setLabel("Organizations");
		orgFolder.setDescription(tenantDesc);
		orgFolder.setParentFolder(orgUri);
		// The folder save and copies use a null context, while the permission writes below use the
		// passed context.
		repositoryService.saveFolder(null, orgFolder);

		// Drops the trailing slash added for permission matching before the folder is copied.
		if (parentFolderTemplateUri.endsWith("/")) {
			repositoryService.copyFolder(
					null,
					parentFolderTemplateUri.substring(0, parentFolderTemplateUri.length()-1),
					orgUri + "/" + ORG_DIR.substring(1) + FOLDER_TEMPLATE);
		} else {
			repositoryService.copyFolder(
					null,
					parentFolderTemplateUri,
					orgUri + "/" + ORG_DIR.substring(1) + FOLDER_TEMPLATE);
		}
		if (objList != null) {
			String templateFolder = parentFolderTemplateUri;
			String pathHead =  orgUri + "/" + ORG_DIR.substring(1) + FOLDER_TEMPLATE;
			for (Iterator it = objList.iterator(); it.hasNext();) {
				ObjectPermission op = (ObjectPermission) it.next();
				String origURI = op.getURI();
				// Copies only entries under the template prefix; because objList came from that
				// same subtree, this normally keeps every entry.
				if (origURI.startsWith(templateFolder)) {
					String pathTail = origURI.substring(templateFolder.length());
					ObjectPermission top = objectPermissionService.newObjectPermission(null);
					// For example "repo:/organizations/acme/organizations/org_template/reports".
					top.setURI("repo:" + pathHead + "/" + pathTail);
					top.setPermissionRecipient(op.getPermissionRecipient());
					top.setPermissionMask(op.getPermissionMask());
					objectPermissionService.putObjectPermission(context, top);
				}
			}
		}

		// After the copied permissions, a ROLE_USER entry with mask 0 is placed on the new
		// template folder itself.
		Role userRole =
			userAuthorityService.getRole(null, "ROLE_USER");
		ObjectPermission top = objectPermissionService.newObjectPermission(null);
		top.setURI("repo:" + orgUri + "/" + ORG_DIR.substring(1) + FOLDER_TEMPLATE);
		top.setPermissionRecipient(userRole);
		top.setPermissionMask(0);
		objectPermissionService.putObjectPermission(context, top);
	}

	/**
	 * Loads by id with a null context; a missing tenant makes the setters below throw
	 * NullPointerException. Id, URIs and folder are never changed here.
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public Tenant updateTenant(ExecutionContext context, Tenant tenantInfo) {
		// Since we are simply modifying properties of existing Tenant, we pass null context 
		// so as to not violate current tenant context.
		Tenant aTenant = tenantService.getTenant(null, tenantInfo.getId());
		// only some properties should be updated
		aTenant.setAlias(tenantInfo.getAlias());
		aTenant.setTenantName(tenantInfo.getTenantName());
		aTenant.setTenantDesc(tenantInfo.getTenantDesc());
		aTenant.setTenantNote(tenantInfo.getTenantNote());
		// A null theme keeps the tenant's current theme; the other copied fields are overwritten
		// even when null.
		if (tenantInfo.getTheme() != null) {
			aTenant.setTheme(tenantInfo.getTheme());
		}

        addParamsToOrganizationEvent(AuditEventType.UPDATE_ORG.toString(), aTenant);

		tenantService.putTenant(null, aTenant);
		
		// Keeps the folder label in step with the tenant name, as createTenant does.
		Folder fd = repositoryService.getFolder(null, aTenant.getTenantFolderUri());
		if (fd != null) {
			fd.setLabel(tenantInfo.getTenantName());
			repositoryService.saveFolder(null, fd);
		}
		
		return aTenant;
	}

	/**
	 * An unknown id is logged at info level and returns without error.
	 */
	@Transactional(propagation = Propagation.REQUIRED, readOnly = false)
	public void deleteTenant(ExecutionContext context, String tenantId) {
		// Retrieve Tenant in context and ensure it exists
		Tenant tenant = tenantService.getTenant(context, tenantId);
		if (tenant == null) {
			if (log.isInfoEnabled()) {
				log.info("Tenant " + tenantId + " not found for deletion");
			}
			return;
		}
		deleteTenant(context, tenant);
	}

	protected void deleteTenant(ExecutionContext context, Tenant tenant) {
        recursiveDelete(context, tenant);
	}

    /**
     * Adds the ids of all descendants (not the start tenant) to result in depth-first pre-order.
     */
    private void collectTenants(ExecutionContext context, Tenant tenant, Collection<String> result) {
        List<Tenant> subTenants = tenantService.getSubTenantList(context, tenant.getId());
        for(Tenant subTenant : subTenants) {
            result.add(subTenant.getId());
            collectTenants(context, subTenant, result);
        }
    }

	/**
	 * Post-order: every sub-tenant subtree is removed first, so a parent's folder and record go
	 * last.
	 */
	private void recursiveDelete(ExecutionContext context, Tenant tenant) {
		if (log.isDebugEnabled()) {
			log.debug("About to delete tenant " + tenant.getId());
		}

		List<Tenant> subTenants = tenantService.getSubTenantList(context, tenant.getId());
		for(Tenant subTenant : subTenants) {
			recursiveDelete(context, subTenant);
		}

        if (log.isDebugEnabled()) {
            log.debug("Deleting tenant folder " + tenant.getTenantFolderUri());
        }
        // Each tenant in the subtree, the descendants included, gets its own DELETE_ORG audit
        // event.
        addParamsToOrganizationEvent(AuditEventType.DELETE_ORG.toString(), tenant);
        // The folder goes before the tenant record. A failure here throws out of the transaction
        // before the record is deleted.
        repositoryService.deleteFolder(context, tenant.getTenantFolderUri());

		tenantService.deleteTenant(context, tenant.getId());

		if (log.isDebugEnabled()) {
			log.debug("Deleted tenant " + tenant.getId());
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

	public void setUserAuthorityService(
			UserAuthorityService userAuthorityService) {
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

	public RepositoryConfiguration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(RepositoryConfiguration configuration) {
		this.configuration = configuration;
	}

	public MTThemePropagator getMtThemePropagator() {
		return mtThemePropagator;
	}

	public void setMtThemePropagator(MTThemePropagator mtThemePropagator) {
		this.mtThemePropagator = mtThemePropagator;
	}
}
