package com.brirenex.jasperserver.api;

/**
 * Wraps a checked exception into the server's runtime exception.
 */
public class JSExceptionWrapper extends JSException {

    public JSExceptionWrapper(Throwable cause) {
        // With only a cause, the message becomes the cause's toString().
        super(cause);
    }
}
