/*
 * Aspect advice that applies license limits around authentication and around organization and
 * folder listings. authenticate lets the login complete, then refuses users with neither the
 * administrator nor the superuser role when the license is accepted, lacks the multi-tenancy
 * feature and the manager is in its shut-down state. Without that feature, the two list advices
 * narrow their results to the root organization, the one named by
 * getDefaultOrganizationIfNotDetected and the template folder. The license status is read once,
 * when the aspect is constructed.
 */
package com.brirenex.jasperserver.multipleTenancy.security;

import com.brirenex.jasperserver.api.metadata.common.domain.client.FolderImpl;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.multipleTenancy.DefaultExternalUserProcessor;
import com.brirenex.jasperserver.multipleTenancy.MTUserAuthorityService;
import com.brirenex.ji.license.LicenseCheckAspect;
import com.brirenex.ji.license.LicenseCheckStatus;
import com.brirenex.ji.license.LicenseManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationServiceException;

public class MTLicenseCheckAspect extends LicenseCheckAspect {

    /**
     * Initializers run in declaration order at construction, so checkLicense runs once per aspect
     * instance and its result is reused for every authentication.
     */
    private LicenseManager licenseManager = LicenseManager.getInstance();
    private LicenseCheckStatus licenseCheckStatus = licenseManager.checkLicense();
    private DefaultExternalUserProcessor defaultExternalUserProcessor;
    private TenantService tenantService;
    private MTUserAuthorityService mtUserAuthorityService;

    public void setDefaultExternalUserProcessor(DefaultExternalUserProcessor defaultExternalUserProcessor) {
        this.defaultExternalUserProcessor = defaultExternalUserProcessor;
    }

    public TenantService getTenantService() {
        return tenantService;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public MTUserAuthorityService getMtUserAuthorityService() {
        return mtUserAuthorityService;
    }

    public void setMtUserAuthorityService(MTUserAuthorityService mtUserAuthorityService) {
        this.mtUserAuthorityService = mtUserAuthorityService;
    }


    public Authentication authenticate(ProceedingJoinPoint call, Authentication authentication) throws Throwable {

       // The call proceeds first, so credentials are checked normally and only an authenticated
       // user reaches the role test.
       Authentication retAuth = (Authentication) call.proceed();

       if (licenseCheckStatus.isLicenseAccepted() && !LicenseManager.isMultitenancyFeatureSupported() && licenseManager.isShutDownState()) {
           String tenantId = null;
           if (retAuth.getPrincipal() instanceof TenantQualified) {
               tenantId = ((TenantQualified)retAuth.getPrincipal()).getTenantId();
           }
           // Reloads the user with the principal's tenant id, which is null when the principal has
           // none, to read its stored roles.
           User user = getMtUserAuthorityService().getUser(null, retAuth.getName(), tenantId);
           List<String> userRoles = new ArrayList<String>();
           Iterator currentIter = user.getRoles().iterator();
           while (currentIter.hasNext()){
               Role currentRole = (Role) currentIter.next();
               userRoles.add(currentRole.getRoleName());
           }

           // Role names are compared exactly, and holding either one is enough to pass.
           if (!userRoles.contains("ROLE_ADMINISTRATOR") && !userRoles.contains("ROLE_SUPERUSER")) {
               throw new AuthenticationServiceException(getMessageSource().getMessage("LIC_017_license.block.user", null, LocaleContextHolder.getLocale()));
           }
       }

       return retAuth;
    }

    public List getSubTenantListCall(ProceedingJoinPoint call) throws Throwable {
        List allOrganizations = (List)call.proceed();
        List filteredOrganizations = new ArrayList();
        if (!LicenseManager.isMultitenancyFeatureSupported()) {
            for (Object tenant : allOrganizations) {
                if (((TenantImpl)tenant).getAlias().equals("organizations")
                        || ((TenantImpl)tenant).getAlias().equals(defaultExternalUserProcessor.getDefaultOrganizationIfNotDetected())) {
                    filteredOrganizations.add(tenant);
                }
            }
        }
        // An empty filtered list falls back to the full list. For example, aliases
        // ["organizations","org1","acme"] with default "org1" give ["organizations","org1"], while
        // ["acme"] alone comes back whole.
        return filteredOrganizations.isEmpty() ? allOrganizations : filteredOrganizations;
    }

    public List getSubFoldersListCall(ProceedingJoinPoint call) throws Throwable {
        List subFolders = (List)call.proceed();
        List filteredFolders = new ArrayList();
        if (!LicenseManager.isMultitenancyFeatureSupported()) {
            for (Object folder : subFolders) {
                // URIs are compared exactly; with default "org1", only "/organizations/org1" and
                // "/organizations/org_template" are kept.
                if (((FolderImpl)folder).getURIString().equals("/organizations/" + defaultExternalUserProcessor.getDefaultOrganizationIfNotDetected())
                        || ((FolderImpl)folder).getURIString().equals("/organizations/org_template")) {
                    filteredFolders.add(folder);
                }
            }
        }
        // As with organizations, no matching folder, or the feature being available, returns the
        // list unchanged.
        return filteredFolders.isEmpty() ? subFolders : filteredFolders;
    }
}
