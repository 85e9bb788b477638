/*
 * Holds web-tier settings set by injection: a default theme name, the symbols not allowed in
 * organization names and ids, and how many organizations a page lists; no value is checked or
 * defaulted here.
 */
package com.brirenex.jasperserver.war.common;

/**
 * Settings of the web tier.
 */
public class ConfigurationBean {

    private String themeDefaultName;
    /**
     * Kept as one string; how it is split into symbols is left to its readers.
     */
    private String tenantNameNotSupportedSymbols;
    private String tenantIdNotSupportedSymbols;
    /**
     * Is 0 when never set.
     */
    private int tenantItemsPerPage;

    public String getThemeDefaultName() {
        return themeDefaultName;
    }

    public void setThemeDefaultName(String themeDefaultName) {
        this.themeDefaultName = themeDefaultName;
    }

    public String getTenantNameNotSupportedSymbols() {
        return tenantNameNotSupportedSymbols;
    }

    public void setTenantNameNotSupportedSymbols(String tenantNameNotSupportedSymbols) {
        this.tenantNameNotSupportedSymbols = tenantNameNotSupportedSymbols;
    }

    public String getTenantIdNotSupportedSymbols() {
        return tenantIdNotSupportedSymbols;
    }

    public void setTenantIdNotSupportedSymbols(String tenantIdNotSupportedSymbols) {
        this.tenantIdNotSupportedSymbols = tenantIdNotSupportedSymbols;
    }

    public int getTenantItemsPerPage() {
        return tenantItemsPerPage;
    }

    public void setTenantItemsPerPage(int tenantItemsPerPage) {
        this.tenantItemsPerPage = tenantItemsPerPage;
    }
}
