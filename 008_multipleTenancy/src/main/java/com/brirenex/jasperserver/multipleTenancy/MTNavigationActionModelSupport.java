/*
 * Answers navigation questions about which features and menu items to show by passing each one
 * straight to the license manager bean.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.engine.common.service.impl.NavigationActionModelSupport;
import com.brirenex.ji.license.LicenseManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class MTNavigationActionModelSupport extends NavigationActionModelSupport {
    /**
     * Injected by the bean name "licenseManager" when such a bean exists. Every method below reads
     * its answer from this field.
     */
    @Autowired(required = false)
    @Qualifier("licenseManager")
    private LicenseManager licenseManager;

    public boolean isAvailableProFeature(String id) {
        return licenseManager.isProductFeatureSupported(id);
    }

    public boolean isMainFeaturesDisabled() {
        // True only when the license supports neither dashboards nor ad hoc. If either one is
        // supported, the main features stay enabled.
        return !licenseManager.isDashboardFeatureSupported() && !licenseManager.isAdHocFeatureSupported();
    }

    public boolean isUsersExceeded() {
        return licenseManager.isUsersCountExceeded();
    }

    public boolean banUserRole() {
        return licenseManager.banUserRole();
    }

    public boolean showMTMenuItem() {
        return licenseManager.isMTSupportedToDelete();
    }
}
