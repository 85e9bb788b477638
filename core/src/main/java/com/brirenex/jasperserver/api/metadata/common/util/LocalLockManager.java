/*
 * Hands out one reentrant lock per name-and-key pair within this JVM, created on first use and
 * kept in a map. lock blocks until the pair's lock is free and returns a handle, and unlock
 * releases through that handle.
 */
package com.brirenex.jasperserver.api.metadata.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Locks names within this JVM: one reentrant lock per name and key.
 */
public class LocalLockManager implements LockManager {

    private final Map<String, ReentrantLock> locks = new HashMap<String, ReentrantLock>();

    protected static class Handle implements LockHandle {
        private final ReentrantLock lock;

        protected Handle(ReentrantLock lock) {
            this.lock = lock;
        }
    }

    /**
     * Synchronized so two threads asking for the same pair get the same lock object. Entries are
     * never removed.
     */
    protected synchronized ReentrantLock getLock(String lockName, String key) {
        // For example, name "report" and key "/a" share the id "report:/a".
        String id = lockName + ":" + key;
        ReentrantLock lock = locks.get(id);
        if (lock == null) {
            lock = new ReentrantLock();
            locks.put(id, lock);
        }
        return lock;
    }

    public LockHandle lock(String lockName, String key) {
        ReentrantLock lock = getLock(lockName, key);
        // Blocks outside the manager's monitor, so a thread waiting here does not stall getLock
        // for other pairs.
        lock.lock();
        return new Handle(lock);
    }

    /**
     * ReentrantLock throws IllegalMonitorStateException when the caller's thread does not hold the
     * lock.
     */
    public void unlock(LockHandle lock) {
        ((Handle) lock).lock.unlock();
    }

    public boolean isLocked(String lockName, String key) {
        // Creates the pair's lock if none exists yet. The answer is true whichever thread holds
        // it.
        return getLock(lockName, key).isLocked();
    }
}
