package com.brirenex.jasperserver.api.metadata.common.util;

/**
 * Locks names (a cache name and a key) across threads.
 */
public interface LockManager {

    /**
     * Returns the handle that unlock takes; a lock is held per pair of lock name and key.
     */
    LockHandle lock(String lockName, String key);

    void unlock(LockHandle lock);

    boolean isLocked(String lockName, String key);
}
