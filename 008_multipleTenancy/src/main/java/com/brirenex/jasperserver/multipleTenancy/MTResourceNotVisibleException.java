/*
 * Gives callers a distinct exception type to catch; each of its four constructors passes its
 * arguments unchanged to the matching JSException constructor, including the one taking a message
 * and an argument array.
 */
package com.brirenex.jasperserver.multipleTenancy;

import com.brirenex.jasperserver.api.JSException;

public class MTResourceNotVisibleException extends JSException {
	public MTResourceNotVisibleException(String message) {
		super(message);
	}

	public MTResourceNotVisibleException(Throwable cause) {
		super(cause);
	}

	public MTResourceNotVisibleException(String message, Throwable cause) {
		super(message, cause);
	}

	public MTResourceNotVisibleException(String message, Object[] args) {
		super(message, args);
	}	
}
