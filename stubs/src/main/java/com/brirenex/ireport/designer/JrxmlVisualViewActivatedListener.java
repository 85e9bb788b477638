/*
 * Stand-in for the report designer host (the designer is not fetched): told when a report view
 * becomes the active one.
 */
package com.brirenex.ireport.designer;

public interface JrxmlVisualViewActivatedListener {

    void jrxmlVisualViewActivated(JrxmlVisualView view);
}
