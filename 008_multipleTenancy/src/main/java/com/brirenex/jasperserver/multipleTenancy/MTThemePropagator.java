/*
 * Declares three theme operations: propagating one repository resource with an applyInFly flag and
 * an int result, and assembling a default theme or propagating an active theme change for the
 * organization at a given mapping URI.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoResource;

public interface MTThemePropagator {

	public int propagateResource(RepoResource res, boolean applyInFly);
	
	public void assembleDefaultTheme(ExecutionContext context, String organizationMappingUri);
	
	public void propagateActiveThemeChange(ExecutionContext context, String organizationMappingUri);
}
