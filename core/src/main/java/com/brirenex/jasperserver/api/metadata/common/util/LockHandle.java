package com.brirenex.jasperserver.api.metadata.common.util;

/**
 * A lock held on a name in a lock manager.
 */
public interface LockHandle {
}
