/*
 * A per-thread map from a fixed set of keys to values, through which the synchronization steps of
 * one login share data; callers reach it through getInstance.
 */
package com.brirenex.jasperserver.api.security.externalAuth.processors;

import java.util.EnumMap;
import java.util.Map;

/**
 * The data the synchronization steps of one login pass to each other (per thread).
 */
public class ProcessorData {

    public enum Key {
        EXTERNAL_AUTH_DETAILS, EXTERNAL_LOADED_DETAILS, EXTERNAL_AUTHORITIES, EXTERNAL_JRS_USER_TENANT_ID
    }

    private static final ThreadLocal<ProcessorData> instance = new ThreadLocal<ProcessorData>() {
        // Each thread gets its own empty instance on first access.
        protected ProcessorData initialValue() {
            return new ProcessorData();
        }
    };

    private final Map<Key, Object> data = new EnumMap<Key, Object>(Key.class);

    public static ProcessorData getInstance() {
        return instance.get();
    }

    public Object getData(Key key) {
        return data.get(key);
    }

    public void addData(Key key, Object value) {
        data.put(key, value);
    }

    public void clearData() {
        // Only the map is emptied; the instance stays bound to the thread and is reused.
        data.clear();
    }
}
