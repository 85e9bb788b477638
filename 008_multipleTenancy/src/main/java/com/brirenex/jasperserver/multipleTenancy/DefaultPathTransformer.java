package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.util.RepositoryUtils;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Default implementation for transformer used for multitenancy support.
 */
public class DefaultPathTransformer implements MultiTenancyPathTransformer, InitializingBean {

	private MultiTenancyContextProvider contextProvider;
	/**
	 * Internal paths of global folders reachable from inside an organization; treated as empty
	 * when unset once afterPropertiesSet has run.
	 */
	private String[] additionalRootFolders;


	/**
	 * External form of each additional root: "/" plus its last path segment, e.g. "/public" for
	 * "/a/public".
	 */
	private String[] additionalRootExternalFolders;
	/**
	 * Parent path of each additional root, with "" for a top-level root so prefix + external path
	 * yields the internal path.
	 */
	private String[] additionalRootFoldersPrefixes;

    @Autowired
    @Qualifier("messageSource")
    private MessageSource messages;

    public MessageSource getMessages() {
        return messages;
    }

    public void setMessages(MessageSource messages) {
        this.messages = messages;
    }

    /**
     * Both transformations delegate to this instance, so they reflect the tenant context at call
     * time rather than at construction.
     */
    private PathTransformation toInternal = new UriPathTransformationWrapper(new PathTransformation() {
		public String transformPath(String path) {
			return toInternalPath(path);
		}
	});
	private PathTransformation toExternal = new UriPathTransformationWrapper(new PathTransformation() {
		public String transformPath(String path) {
			return toExternalPath(path);
		}
	});

	/**
	 * Must run before any transformation, since both directions iterate the derived arrays.
	 */
	public void afterPropertiesSet() {
		if (additionalRootFolders == null)
			additionalRootFolders = new String[0];

		// Preprocessing URIs, so further calculation on them are easier
		additionalRootExternalFolders = new String[additionalRootFolders.length];
		additionalRootFoldersPrefixes = new String[additionalRootFolders.length];
		for (int i = 0; i < additionalRootFolders.length; i++) {
			additionalRootExternalFolders[i] = "/" + RepositoryUtils.getName(additionalRootFolders[i]);
			additionalRootFoldersPrefixes[i] = RepositoryUtils.getParentPath(additionalRootFolders[i]);
			// A top-level root such as "/public" has parent "/"; mapping it to "" keeps "" +
			// "/public" from becoming "//public".
			if ("/".equals(additionalRootFoldersPrefixes[i]))
				additionalRootFoldersPrefixes[i] = "";

		}
	}


	public MultiTenancyContextProvider getContextProvider() {
		return contextProvider;
	}

	public void setContextProvider(MultiTenancyContextProvider contextProvider) {
		this.contextProvider = contextProvider;
	}

	protected MultiTenancyContext getMultiTenancyContext() {
		return contextProvider.getContext();
	}

	public String[] getAdditionalRootFolders() {
		return additionalRootFolders;
	}

	public void setAdditionalRootFolders(String[] additionalRootFolders) {
		this.additionalRootFolders = additionalRootFolders;
	}

	/**
	 * Returns null outside an organization context, so callers must handle null as well as an
	 * empty array.
	 */
	public String[] getRootFolders() {
		MultiTenancyContext multiTenancyContext = getMultiTenancyContext();
		if (!multiTenancyContext.hasOrganization())
			return null;
		else
			return additionalRootFolders;
	}

	protected String getOrganizationPath(MultiTenancyContext multiTenancyContext) {
		return multiTenancyContext.getOrganization().getTenantFolderUri();
	}

	/**
	 * Global roots are checked before the organization folder, so a path under a global root is
	 * never rewritten relative to the tenant.
	 */
	protected String toExternalPath(String path) {
		MultiTenancyContext multiTenancyContext = getMultiTenancyContext();

		if (!multiTenancyContext.hasOrganization())
			return path;

		// First checking if we are in any of the additional global roots. If we are then returning prefix + result
		for (int i = 0; i < additionalRootFolders.length; i++) {
			String folder = additionalRootFolders[i];
			if (RepositoryUtils.isAncestorOrEqual(folder, path))
				return subtractPath(path, additionalRootFoldersPrefixes[i]);
		}

		// Now we are checking that we are inside organization
		String organizationPath = getOrganizationPath(multiTenancyContext);
		if (RepositoryUtils.isAncestorOrEqual(organizationPath, path))
			return subtractPath(path, organizationPath);

		// Otherwise (if we are not inside any of available root folders) we should to throw exception
		MTResourceNotVisibleException e = new MTResourceNotVisibleException("Path " + path + " is not visible " +
				"in organization context " +  multiTenancyContext);
        // The detailed message is kept only as the cause; the thrown message is the localized
        // access-denied text.
        throw new MTResourceNotVisibleException(getMessages().getMessage("MT_RESOURCE_ACCESS_DENIED", null,  LocaleContextHolder.getLocale()), e);
	}

	/**
	 * Assumes parentPath is an ancestor of or equal to path; "" and "/" leave the path unchanged.
	 * Example: "/org/a/b" minus "/org" gives "/a/b".
	 */
	protected String subtractPath(String path, String parentPath) {
		String subtracted;
		if ("/".equals(parentPath))
			subtracted = path;
		else if (path.equals(parentPath))
			subtracted = "/";
		else
			subtracted = path.substring(parentPath.length());
		return subtracted;
	}

	/**
	 * No visibility check is made here; any path outside the global roots is placed under the
	 * organization folder.
	 */
	protected String toInternalPath(String path) {
		MultiTenancyContext multiTenancyContext = getMultiTenancyContext();

		if (!multiTenancyContext.hasOrganization())
			return path;
		
		// Processing of paths inside available global roots
		for (int i = 0; i < additionalRootExternalFolders.length; i++) {
			// Example: with root "/a/public", external "/public/x" becomes "/a" + "/public/x" =
			// "/a/public/x".
			if (RepositoryUtils.isAncestorOrEqual(additionalRootExternalFolders[i], path))
				return additionalRootFoldersPrefixes[i] + path;
		}

		String organizationPath = getOrganizationPath(multiTenancyContext);
		// (here we assume, that resource path is correctly formed. If it is not this will give wrong internal path
		// and resource would not be found. This is expected)
		return RepositoryUtils.concatenatePaths(organizationPath, path);
	}

	/**
	 * @param direction - transformation direction
	 * @return transformation by direction.
	 * <p/>
	 * Note, that it is safe to reuse transformation, as it is stateless
	 */
	public PathTransformation getTransformation(TransformationDirection direction) {
		PathTransformation transformation;
		switch (direction) {
			case TO_INTERNAL:
				transformation = toInternal;
				break;
			case TO_EXTERNAL:
				transformation = toExternal;
				break;
			default:
				throw new JSException("Unknown transformation direction " + direction);
		}
		return transformation;
	}

	/**
	 * True only when the current context has an organization; otherwise both directions return
	 * paths unchanged.
	 */
	public boolean isTransforming() {
		MultiTenancyContext multiTenancyContext = getMultiTenancyContext();
		return multiTenancyContext.hasOrganization();
	}

}
