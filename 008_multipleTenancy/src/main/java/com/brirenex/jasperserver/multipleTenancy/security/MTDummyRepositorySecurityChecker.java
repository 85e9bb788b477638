/*
 * Repository security checker whose four overrides return true for any resource or URI, so
 * editing, removing and reading are never refused here.
 */
package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.impl.BaseRepositorySecurityChecker;

public class MTDummyRepositorySecurityChecker extends BaseRepositorySecurityChecker {
	public boolean isEditable(Resource resource) {
		return true;
	}

	public boolean isFolderReadable(String uri) {
		return true;
	}

	public boolean isRemovable(Resource resource) {
		return true;
	}

	public boolean isResourceReadable(String uri) {
		return true;
	}
}
