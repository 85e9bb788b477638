package com.brirenex.commons.datarator;

/**
 * Name of a data set column and the Java class name of its values.
 */
public class ColumnInfo {

    private final String name;
    private final String type;

    public ColumnInfo(String name, String type) {
        this.name = name;
        // The type is a class name as text; nothing here checks that the class exists.
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
