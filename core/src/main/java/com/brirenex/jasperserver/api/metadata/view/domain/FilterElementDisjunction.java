/*
 * A composite condition that holds when any of its elements holds. It passes its list of elements
 * to Filter.applyDisjunction, and cloning rebuilds the list from clones of each element, so nested
 * disjunctions are copied to any depth.
 */
package com.brirenex.jasperserver.api.metadata.view.domain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds when one of its elements holds.
 */
public class FilterElementDisjunction implements FilterElement {

    private final List filterElements = new ArrayList();

    public void addFilterElement(FilterElement element) {
        filterElements.add(element);
    }

    public List getFilterElements() {
        // Returns the live list; elements added through it take part in apply and in cloning.
        return filterElements;
    }

    public void apply(Filter filter) {
        // The Filter receives the live list, not a copy.
        filter.applyDisjunction(filterElements);
    }

    public FilterElement cloneFilterElement() {
        FilterElementDisjunction clone = new FilterElementDisjunction();
        for (Iterator it = filterElements.iterator(); it.hasNext();) {
            clone.addFilterElement(((FilterElement) it.next()).cloneFilterElement());
        }
        return clone;
    }
}
