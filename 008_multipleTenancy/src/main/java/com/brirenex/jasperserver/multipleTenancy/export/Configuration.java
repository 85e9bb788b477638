/*
 * Export module settings that extend the organizations module configuration with one more injected
 * value, the multi-tenancy configuration, exposed through a plain getter and setter.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.export.modules.mt.TenantModuleConfiguration;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;

/**
 * Settings of the organizations export, with the multi-tenancy settings.
 */
public class Configuration extends TenantModuleConfiguration {

    private MultiTenancyConfiguration multiTenancyConfiguration;

    public MultiTenancyConfiguration getMultiTenancyConfiguration() {
        return multiTenancyConfiguration;
    }

    public void setMultiTenancyConfiguration(MultiTenancyConfiguration multiTenancyConfiguration) {
        this.multiTenancyConfiguration = multiTenancyConfiguration;
    }
}
