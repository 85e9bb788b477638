package com.brirenex.jasperserver.api;

/**
 * The server's runtime exception; the message may be a message key with arguments.
 */
public class JSException extends RuntimeException {

    /**
     * This stays null unless the message-and-arguments constructor was used, so getArgs can return
     * null.
     */
    private Object[] args;

    public JSException(String message) {
        super(message);
    }

    public JSException(Throwable cause) {
        super(cause);
    }

    public JSException(String message, Throwable cause) {
        super(message, cause);
    }

    public JSException(String message, Object[] args) {
        super(message);
        // The array is kept as given, not copied.
        this.args = args;
    }

    public Object[] getArgs() {
        return args;
    }
}
