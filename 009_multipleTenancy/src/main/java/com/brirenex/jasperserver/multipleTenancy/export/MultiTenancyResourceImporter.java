/*
 * Extends resource import with tenant-qualified names and an upgrade mode that moves a
 * single-tenant export into one organization. In upgrade mode, init picks or creates the target
 * organization and prefixes prependPath with its folder. loadRole and setPermissions then move
 * roles and users into that organization, and after the base process runs, the imported public,
 * JDBC driver and settings folders are relocated. In every mode the importer rewrites tenant ids
 * regenerated during the import, lets the merge helper skip resources, turns resource-not-visible
 * errors into access-denied warnings and links domain query references to their containing
 * resource.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.InternalURI;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FolderImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ListOfValuesImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.impl.UserDetailsServiceImpl;
import com.brirenex.jasperserver.core.util.PathUtils;
import com.brirenex.jasperserver.export.modules.ImporterModuleContext;
import com.brirenex.jasperserver.export.modules.common.ExportImportWarningCode;
import com.brirenex.jasperserver.export.modules.common.TenantQualifiedName;
import com.brirenex.jasperserver.export.modules.common.TenantStrHolderPattern;
import com.brirenex.jasperserver.export.modules.repository.ResourceImporter;
import com.brirenex.jasperserver.export.modules.repository.beans.PermissionRecipient;
import com.brirenex.jasperserver.export.modules.repository.beans.RepositoryObjectPermissionBean;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceReferenceBean;
import com.brirenex.jasperserver.multipleTenancy.DefaultPathTransformer;
import com.brirenex.jasperserver.multipleTenancy.MTResourceNotVisibleException;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;
import com.brirenex.jasperserver.multipleTenancy.TransformationDirection;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

public class MultiTenancyResourceImporter extends ResourceImporter {
	
	/**
	 * Suffix added to the folder uris that receive the imported public and JDBC driver folders.
	 */
	public static final String IMPORTED_URI_SUFFIX = "_IMPORTED";

	protected MultiTenancyConfiguration multiTenancyConfiguration;
	
	// if true, we'll be upgrading from a single tenancy
	private boolean upgrade;

	/**
	 * Supplies the upgrade rules: root role names, folders to skip, parameter names, the driver
	 * folder and organization creation.
	 */
	private MTConverter mtconverter;

	// the organization an upgrade imports into
	private String newOrg;

	/**
	 * Decides which resources a merge import leaves out; see skipResource.
	 */
	protected TenantImportMergeUtil tenantImportMergeUtil;	

	/**
	 * Maps internal repository paths to their external form in extractResourceUriFromException.
	 */
	private DefaultPathTransformer defaultPathTransformer;
	
	public void setTenantImportMergeUtil(TenantImportMergeUtil tenantImportMergeUtil) {
		this.tenantImportMergeUtil = tenantImportMergeUtil;
	}

	public void setMtconverter(MTConverter mtconverter) {
		this.mtconverter = mtconverter;
	}

	public void setMultiTenancyConfiguration(MultiTenancyConfiguration multiTenancyConfiguration) {
		this.multiTenancyConfiguration = multiTenancyConfiguration;
	}

	/**
	 * In upgrade mode, a role not listed among the root roles is assigned to the target
	 * organization. This changes the roleName passed in.
	 */
	protected Role loadRole(TenantQualifiedName roleName) {
		if (upgrade) {
			if (!mtconverter.getRootRoles().contains(roleName.getName())) {
				roleName.setTenantId(newOrg);
			}
		}
		// The qualified name is built after any tenant reassignment above, so in upgrade mode a
		// non-root role resolves inside newOrg.
		String roleQName = multiTenancyConfiguration.makeQualifiedName(roleName.getTenantId(), roleName.getName());
		return getConfiguration().getAuthorityService().getRole(executionContext, roleQName);		
	}

    protected User loadUser(TenantQualifiedName username){
        // Unlike loadRole, no upgrade reassignment happens here, so the tenant id is used as
        // given.
        String userQName = multiTenancyConfiguration.makeQualifiedName(username.getTenantId(), username.getName());
        return getConfiguration().getAuthorityService().getUser(executionContext, userQName);
    }

	@Override
	public void init(ImporterModuleContext moduleContext) {
		super.init(moduleContext);
		
		upgrade = isUpgrade();

		if (upgrade) {
			// Parameters are checked before any organization folder is looked up or created.
			mtconverter.checkImportParameters(params);

			// Without an explicit organization argument, the upgrade imports into the converter's
			// default organization directory.
			newOrg = params.hasParameter(mtconverter.ORG_ARG) ? params.getParameterValue(mtconverter.ORG_ARG) :
				mtconverter.MT_MY_ORG_DIR;
			if (repository.getFolder(executionContext, "/organizations" + "/" + newOrg) == null) {
				// organization does not exist; create one
				String orgName = params.hasParameter(mtconverter.ORG_LABEL_ARG) ?
						params.getParameterValue(mtconverter.ORG_LABEL_ARG) :
						newOrg;
				// The organization is created only when its folder is not found. Its label falls
				// back to the org id.
				mtconverter.createDefaultOrganization(newOrg, orgName);
			}
			// Every imported path now lands under the organization folder; with newOrg acme and
			// prependPath /imp the result is /organizations/acme/imp.
			prependPath = PathUtils.concatPaths("/organizations" + "/" + newOrg, prependPath);
		}
	}

	@Override
	protected void importFolder(String uri, boolean detailsRequired) {		
		// The converter's listed folders are left out only during an upgrade.
		if (upgrade && mtconverter.getSkipFolders().contains(uri)){
			return;
		}
		// The settings folder is imported only when settings are included.
		if (uri.equals("/properties")) {
			if (!getIncludeSettingsFlag()) {
                return;
            }
		}
		super.importFolder(uri, detailsRequired);
	}

	@Override
	protected String prependedPath(String uri) {
		// Tenant folder segments are rewritten to the tenant ids generated during this import
		// before the prepend path is applied.
		if (!importContext.getNewGeneratedTenantIds().isEmpty()) {
			uri = TenantStrHolderPattern.TENANT_FOLDER_URI.replaceWithNewTenantIds(importContext.getNewGeneratedTenantIds(),uri);
		}
		return super.prependedPath(uri);
	}

	@Override
	protected boolean skipResource(String uri) {
		// A resource is skipped if either the base rules or the merge helper say so.
		return super.skipResource(uri)
                || tenantImportMergeUtil.skipResource(importContext,uri);
	}

	@Override
	public List<String> process() {
		List<String>messages = super.process();
		// These steps run after the base import because they move folders the import has just
		// written, in this order: public, JDBC drivers, then settings.
		if (upgrade) {
			processPublicFolder();
			processJdbcDriversFolder();
            if (getIncludeSettingsFlag()) {
                updateProperties();
            }
		}
		return messages;
	}

	private void processPublicFolder() {

		String publicUri = "/organizations" + "/" + newOrg + "/" + "public";
		String newPublicUri = publicUri + MultiTenancyResourceImporter.IMPORTED_URI_SUFFIX;
		// not importing public folder and subfolders, moving the public
        if (super.importedURIs.contains("/" + "public")) {
            if (!repository.folderExists(executionContext, newPublicUri)) {
                repository.saveFolder(executionContext, createFolder(newPublicUri));
            }
            repository.moveFolder(executionContext, publicUri, newPublicUri);
        }				
	}

	private void processJdbcDriversFolder() {
		// The driver folder is handled only if JDBC_FOLDER was among the imported uris; the
		// prepend path put it under the organization folder.
		if (super.importedURIs.contains(mtconverter.JDBC_FOLDER)) {
			String orgDriverFolderUri = "/organizations" + "/" + newOrg + 
					mtconverter.JDBC_FOLDER;
			if (repository.folderExists(executionContext, orgDriverFolderUri)) {
					// If a root-level driver folder already exists, the imported one is copied
					// under a superuser authentication to JDBC_FOLDER plus _IMPORTED, labelled
					// with its name, saved, and deleted from the organization.
					if (repository.folderExists(executionContext, mtconverter.JDBC_FOLDER)) {
						// rename imported folder
						setUpSecurityContext("superuser", "ROLE_SUPERUSER");
						Folder driversFolder = repository.copyFolder(executionContext, orgDriverFolderUri,
								mtconverter.JDBC_FOLDER+IMPORTED_URI_SUFFIX);
						driversFolder.setLabel(driversFolder.getName());
						repository.saveFolder(executionContext, driversFolder);
						repository.deleteFolder(executionContext, orgDriverFolderUri);

					} else {
						// simple move of the imported folder
						Folder driversFolder = new FolderImpl();
						driversFolder.setURIString(mtconverter.JDBC_FOLDER);
						repository.moveFolder(executionContext, orgDriverFolderUri, 
								driversFolder.getParentFolder());
					}
			} else {
				// If the imported driver folder is missing from the organization, the upgrade
				// stops with this exception.
				throw new JSException("Can't locate imported drivers folder under organization " + "/organizations");
			}
		}
	}

	private void updateProperties() {
		String propertiesListUri = super.getConfiguration().getUriOfSettingsList();

		String propertiesListUriImported = "/organizations" + "/" + newOrg + propertiesListUri;
		Resource propertiesListImported = repository.getResource(executionContext, propertiesListUriImported);
		// The list must both exist under the organization and have been imported at its root-level
		// uri.
		if (propertiesListImported != null && super.importedURIs.contains(propertiesListUri)) {
			// This list is built only to compute the parent folder of the root-level settings
			// list.
			Resource propertiesList = new ListOfValuesImpl();
			propertiesList.setURIString(propertiesListUri);
			String propertiesFolderURI = propertiesList.getParentFolder();
			if (repository.folderExists(executionContext, propertiesFolderURI)) {
				// The existing root-level settings folder is deleted first, so that the imported
				// one can be moved to the repository root in its place.
				repository.deleteFolder(executionContext, propertiesFolderURI);
			}
			repository.moveFolder(executionContext, propertiesListImported.getParentFolder(), "/");

            commandOut.info("Updated properties list " + propertiesListUri);
		}
	}

	private RepositoryObjectPermissionBean createPermissionBean(String recipientName, int permissionMask) {
		RepositoryObjectPermissionBean permissionBean = new RepositoryObjectPermissionBean();
		PermissionRecipient recipient = new PermissionRecipient();
		recipient.setRecipientType("role");
		recipient.setName(recipientName);
		permissionBean.setRecipient(recipient);
		permissionBean.setPermissionMask(permissionMask);
		return permissionBean;
	}

	/**
	 * Replaces the authentication in the current security context with a token for the given user
	 * holding only the given role; the token stays set after the call returns.
	 */
	private GrantedAuthority setUpSecurityContext(String username, String role) {
		GrantedAuthorityImpl authority =
				new GrantedAuthorityImpl(role);
		UserDetails userDetails =
				new UserDetailsServiceImpl.UserDetailsImpl(new ArrayList<GrantedAuthority>() {
					{
						add(authority);
					}
				}, username);
		UsernamePasswordAuthenticationToken authenticationToken =
				new UsernamePasswordAuthenticationToken(userDetails, userDetails.getPassword(), userDetails.getAuthorities());
		SecurityContextHolder.getContext().setAuthentication(authenticationToken);
		return authority;
	}

	/**
	 * In upgrade mode, user recipients are assigned to the target organization while role
	 * recipients keep their tenant. The passed beans are modified.
	 */
	protected void setPermissions(InternalURI object, RepositoryObjectPermissionBean[] permissions, boolean checkExisting) {
		if (permissions != null) {
			for (int i = 0; i < permissions.length; i++) {
				RepositoryObjectPermissionBean permissionBean = permissions[i];
				if (upgrade) {
					// Only user recipients are reassigned; role recipients keep their tenant here
					// and are resolved through loadRole.
					if (permissionBean.getRecipient().getRecipientType().equals("user")) {
						permissionBean.getRecipient().setTenantId(newOrg);
					}
				}
				setPermission(object, permissionBean, checkExisting);
			}
		}
	}

	@Override
	protected boolean handledException(Exception ex, String uri) {
		if (super.handledException(ex, uri)) return true;
		// After the base handling, a resource-not-visible error, whether direct or as the root
		// cause, is logged as an access-denied warning for the uri and counts as handled.
		if (ex instanceof MTResourceNotVisibleException ||
				(ExceptionUtils.getRootCause(ex) instanceof MTResourceNotVisibleException)) {
			logWarning(ExportImportWarningCode.IMPORT_ACCESS_DENIED, new String[]{uri},
					"Access denied for \"" + uri + "\""
			);
			return true;
		}
		return false;
	}

	@Override
	protected String extractResourceUriFromException(JSException jsException) {
		String referenceUri = super.extractResourceUriFromException(jsException);
		if (referenceUri != null) {
			try {
				// The uri is reported in external form; if the transformation fails, the message
				// is logged and the untransformed uri is returned.
				return defaultPathTransformer.getTransformation(TransformationDirection.TO_EXTERNAL)
						.transformPath(referenceUri);
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
		return referenceUri;
	}

    protected void handleSubResources(Resource resource, Resource clientResource) {
        // For a data definer unit, the version of its first stored (not new) local domainQuery.xml
        // is copied onto the first local domainQuery.xml of clientResource, which must then also
        // be a DataDefinerUnit.
        if (resource instanceof DataDefinerUnit) {
            DataDefinerUnit ddu = (DataDefinerUnit) resource;
            List<ResourceReference> resources = ddu.getResources();
            for (ResourceReference res : resources) {
                if (res.isLocal() && res.getLocalResource().getName().equals("domainQuery.xml")
                        && !res.getLocalResource().isNew() ){
                    List<ResourceReference> clientResources = ((DataDefinerUnit) clientResource).getResources();
                    for (ResourceReference clientRes : clientResources) {
                        if (clientRes.isLocal() && clientRes.getLocalResource().getName().
                                equals("domainQuery.xml")){
                            clientRes.getLocalResource().setVersion(res.getLocalResource().getVersion());
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public ResourceReference handleReference(ResourceReferenceBean beanReference) {
        String endPattern = "_files/domainQuery.xml";
        // For an external reference such as /d/x_files/domainQuery.xml whose .data file is in the
        // import, the containing uri /d/x is set before the base handling. This matches how the
        // exporter writes such references.
        if (beanReference != null && !beanReference.isLocal() && beanReference.getExternalURI() != null && beanReference.getExternalURI().endsWith(endPattern)) {
            if (fileExists(beanReference.getExternalURI() + ".data")) {
                int len = beanReference.getExternalURI().length()-endPattern.length();
                String containingURI = beanReference.getExternalURI().substring(0, len);
                beanReference.setContainingURI(containingURI);
            }
        }
        return super.handleReference(beanReference);
    }

    /**
     * Recipient ids use the same tenant-qualified form as loadRole and loadUser.
     */
    protected String makeRecipientId(final TenantQualifiedName tenantQualifiedName) {
        return  multiTenancyConfiguration.makeQualifiedName(tenantQualifiedName.getTenantId(), tenantQualifiedName.getName());
    }

    public void setDefaultPathTransformer(DefaultPathTransformer defaultPathTransformer) {
        this.defaultPathTransformer = defaultPathTransformer;
    }

}
