package com.brirenex.jasperserver.api.metadata.view.domain;

import java.io.Serializable;

/**
 * One condition of a repository search.
 */
public interface FilterElement extends Serializable {

    void apply(Filter filter);

    /**
     * Returns a separate element of the same kind and settings, used when criteria are cloned.
     */
    FilterElement cloneFilterElement();
}
