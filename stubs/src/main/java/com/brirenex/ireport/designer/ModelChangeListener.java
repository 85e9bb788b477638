/*
 * Stand-in for the report designer host (the designer is not fetched): told when the report
 * model of a view changes.
 */
package com.brirenex.ireport.designer;

public interface ModelChangeListener {

    void modelChanged(JrxmlVisualView view);
}
