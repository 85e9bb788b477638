/*
 * The visitor side of the search conditions: each FilterElement calls the one method that matches
 * its type, and the implementation turns it into a query. Composite elements pass their element
 * lists, which the implementation must visit in turn.
 */
package com.brirenex.jasperserver.api.metadata.view.domain;

import java.util.List;

/**
 * A visitor of the elements of a filter criteria.
 */
public interface Filter {

    /**
     * Gets elements that must all hold; FilterCriteria keeps such a list.
     */
    void applyConjunction(List filterElements);

    void applyDisjunction(List filterElements);

    void applyNegatedFilter(FilterElement filter);

    void applyOr(FilterElement lhs, FilterElement rhs);

    void applyParentFolderFilter(ParentFolderFilter filter);

    void applyPropertyFilter(PropertyFilter filter);

    void applyReferenceFilter(ReferenceFilter filter);

    void applyURIFilter(URIFilter filter);

    void applyAncestorFolderFilter(AncestorFolderFilter filter);
}
