/*
 * Stand-in for the report designer host (the designer is not fetched): a value with the label a
 * list or combo box shows for it.
 */
package com.brirenex.ireport.designer.sheet;

public class Tag {

    private final Object value;
    private final String name;

    public Tag(Object value, String name) {
        this.value = value;
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
