/*
 * Holds one entity list's search text, the index of the next result to fetch and the total count,
 * updated by the manager action as pages are read.
 */
package com.brirenex.jasperserver.war.action;

import java.io.Serializable;

/**
 * The search text and paging position of a manager's entity list.
 */
public class EntitiesListState implements Serializable {

    private String text;
    /**
     * Starts at 0, so the next page read also refreshes the count.
     */
    private int resultIndex;
    private int resultsCount;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getResultIndex() {
        return resultIndex;
    }

    public void setResultIndex(int resultIndex) {
        this.resultIndex = resultIndex;
    }

    public int getResultsCount() {
        return resultsCount;
    }

    public void setResultsCount(int resultsCount) {
        this.resultsCount = resultsCount;
    }
}
