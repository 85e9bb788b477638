/*
 * Pairs a locale with a reference to the repository resource that holds the messages for that
 * locale. It is a plain serializable bean that makes no checks, so either field may be null.
 */
package com.brirenex.commons.semantic.datasource;

import java.io.Serializable;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

/**
 * A message bundle of a semantic layer data source, for one locale.
 */
public class SemanticLayerDataSourceBundle implements Serializable {

    private String locale;
    private ResourceReference bundle;

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public ResourceReference getBundle() {
        return bundle;
    }

    public void setBundle(ResourceReference bundle) {
        this.bundle = bundle;
    }
}
