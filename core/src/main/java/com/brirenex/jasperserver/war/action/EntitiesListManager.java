package com.brirenex.jasperserver.war.action;

import java.util.List;

/**
 * Gives a manager action the count and a page of its entities.
 */
public interface EntitiesListManager {

    int getResultsCount();

    /**
     * Returns up to maxResults entities starting at resultIndex.
     */
    List getResults(int resultIndex, int maxResults);
}
