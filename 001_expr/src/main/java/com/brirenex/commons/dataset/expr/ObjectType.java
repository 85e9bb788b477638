/*
 * Named value types for expressions, with one shared constant per built-in type and the registry
 * list ALL in declaration order. Instances are equal when their names are equal, so identity is
 * not required. valueOf resolves a name to the registered instance or registers a new one.
 */
package com.brirenex.commons.dataset.expr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ObjectType {

    public final static ObjectType INTEGER = new ObjectType("Integer");
    public final static ObjectType DECIMAL = new ObjectType("Decimal");
    public final static ObjectType DATE = new ObjectType("Date");
    public final static ObjectType TIMESTAMP = new ObjectType("Timestamp");
    public final static ObjectType STRING = new ObjectType("String");
    public final static ObjectType CHARACTER = new ObjectType("Character");
    public final static ObjectType BOOLEAN = new ObjectType("Boolean");
    public final static ObjectType SET = new ObjectType("Set");
    public final static ObjectType RANGE = new ObjectType("Range");
    public final static ObjectType DATASET = new ObjectType("DataSet");
    public final static ObjectType MAP = new ObjectType("Map");
    public final static ObjectType COLLECTION = new ObjectType("Collection");
    public final static ObjectType AUTHENTICATION = new ObjectType("Authentication");
    public final static ObjectType NOT_SUPPORTED = new ObjectType("NotSupported");

    /**
     * Filled by the static block below and extended by valueOf; it is the only table valueOf
     * searches.
     */
    public final static List ALL = new ArrayList();

    static {
        ALL.add(INTEGER);
        ALL.add(DECIMAL);
        ALL.add(DATE);
        ALL.add(TIMESTAMP);
        ALL.add(STRING);
        ALL.add(CHARACTER);
        ALL.add(BOOLEAN);
        ALL.add(SET);
        ALL.add(RANGE);
        ALL.add(DATASET);
        ALL.add(MAP);
        ALL.add(COLLECTION);
        ALL.add(AUTHENTICATION);
        ALL.add(NOT_SUPPORTED);
    }

    private String type;

    protected ObjectType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public int hashCode() {
        return type.hashCode();
    }

    public boolean stringEquals(String str) {
        return type.equals(str);
    }

    /**
     * Equality and hashCode both use only the type name, so a valueOf result and a constant with
     * the same name are interchangeable as map keys.
     */
    public boolean equals(Object obj) {
        if (obj instanceof ObjectType) {
            ObjectType ot = (ObjectType)obj;
            return this.type.equals(ot.type);
        } else {
            return false;
        }
    }

    public String toString() {
        return type;
    }

    /**
     * Linear, case-sensitive search over ALL; a miss creates and appends a new type, so valueOf
     * never returns null and a second call with the same unknown name returns the instance the
     * first call added. Example: valueOf("Decimal") returns DECIMAL, but "decimal" yields a new
     * type.
     */
    public static ObjectType valueOf(String type) {
        Iterator i = ALL.iterator();
        while (i.hasNext()) {
            ObjectType ot = (ObjectType)i.next();
            if (ot.type.equals(type)) {
                return ot;
            }
        }
        ObjectType ot = new ObjectType(type);
        ALL.add(ot);
        return ot;
    }
}
