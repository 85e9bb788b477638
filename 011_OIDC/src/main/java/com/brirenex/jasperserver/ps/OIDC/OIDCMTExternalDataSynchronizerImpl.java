/*
 * Feeds OIDC user data into the shared ProcessorData for the multi-tenant synchronizer. When the
 * authentication details are OIDCMTUserDetails, it stores those details, their authorities and the
 * tenant id. For any other details type it defers entirely to the parent implementation.
 */
package com.brirenex.jasperserver.ps.OIDC;

import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.security.externalAuth.processors.ProcessorData;
import com.brirenex.jasperserver.multipleTenancy.security.externalAuth.db.MTExternalDataSynchronizerImpl;

import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * <p>
 * For internal use.
 * 
 **/
public class OIDCMTExternalDataSynchronizerImpl extends	MTExternalDataSynchronizerImpl {
	/*
	 * Instance of log4j logger
	 */
	private static final Logger logger = LogManager.getLogger(OIDCMTExternalDataSynchronizerImpl.class);

	/*
	 * Loads the OIDC details into processorData. The details object of the
	 * auth implements UserDetails, so most of the data can be loaded from
	 * getDetails of the auth object.
	 */
	@Override
	protected void loadExternalUserDetailsToProcessorData(Authentication auth) {
		logger.debug("Start sync user details with JRS database : username and tenant");

		ProcessorData processorData = ProcessorData.getInstance();

		List<Map<String, Object>> loadedDetails = null;

		Object authDetails = auth.getDetails();

		// The provider sets details to the parsed UserDetails; any other details object gets the
		// parent's default loading.
		if (!(authDetails instanceof OIDCMTUserDetails)) {
			super.loadExternalUserDetailsToProcessorData(auth);
			return;
		}
		String tenantId = ((OIDCMTUserDetails) authDetails).getTenantId();

		logger.debug("tenantId in Synchronizer: " + tenantId);
		logger.debug("is externally defined: "
				+ ((User) authDetails).isExternallyDefined());

		processorData.addData(ProcessorData.Key.EXTERNAL_AUTH_DETAILS,
				authDetails);

		processorData.addData(ProcessorData.Key.EXTERNAL_AUTHORITIES,
				((UserDetails) authDetails).getAuthorities());

		// A blank or whitespace-only tenant id, such as "  ", is stored as null rather than as a
		// string.
		processorData
				.addData(
						ProcessorData.Key.EXTERNAL_JRS_USER_TENANT_ID,
						tenantId == null || tenantId.trim().length() == 0 ? null
								: tenantId);
	}
}
