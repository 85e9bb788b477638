/*
 * Translates between Java type names and ObjectType names using a configured map and its inverse,
 * which is built when the map is set.
 */
package com.brirenex.commons.dataset.expr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ObjectTypeMapper {
    private Map objectTypeMap;
    private Map javaTypeMap;

    public Map getObjectTypeMap() {
        return objectTypeMap;
    }

    public Map getJavaTypeMap() {
        return javaTypeMap;
    }

    /**
     * The inverse is rebuilt on each set; when two Java types map to the same object type, the
     * later entry in iteration order wins. Setting null leaves the previous inverse in place.
     */
    public void setObjectTypeMap(Map objectTypeMap) {
        this.objectTypeMap = objectTypeMap;
        if (this.objectTypeMap != null) {
            this.javaTypeMap = new HashMap(this.objectTypeMap.size());
            Iterator it = this.objectTypeMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                javaTypeMap.put(entry.getValue(), entry.getKey());
            }
        }
    }

    /**
     * An unmapped Java type throws IllegalArgumentException instead of returning null; the mapped
     * name is resolved through ObjectType.valueOf.
     */
    public ObjectType getObjectType(String javaType) {
        String objectTypeString = (String)getObjectTypeMap().get(javaType);
        if (objectTypeString == null) {
            throw new IllegalArgumentException("getObjectType for javaType: " + javaType + " returned null");
        }
        return ObjectType.valueOf(objectTypeString);
    }

    public String getJavaType(String objectType) {
        return (String)getJavaTypeMap().get(objectType);
    }
}
