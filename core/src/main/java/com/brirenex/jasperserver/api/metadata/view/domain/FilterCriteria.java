/*
 * Collects search conditions that must all hold, as a list of FilterElements. Elements are added
 * one by one, and cloneFilter makes an independent copy by cloning each element, recursing through
 * composites.
 */
package com.brirenex.jasperserver.api.metadata.view.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The conditions (all must hold) of a repository search.
 */
public class FilterCriteria implements Serializable {

    private List filterElements = new ArrayList();

    public List getFilterElements() {
        // Returns the live list, so changes made through it reach these criteria.
        return filterElements;
    }

    public void addFilterElement(FilterElement element) {
        filterElements.add(element);
    }

    public FilterCriteria cloneFilter() {
        FilterCriteria clone = new FilterCriteria();
        for (Iterator it = filterElements.iterator(); it.hasNext();) {
            // Each element clones itself, so disjunctions are copied to any depth; order is kept.
            clone.addFilterElement(((FilterElement) it.next()).cloneFilterElement());
        }
        return clone;
    }
}
