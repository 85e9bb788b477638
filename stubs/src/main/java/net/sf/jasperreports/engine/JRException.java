/*
 * Stand-in for the report library's checked exception (the library is not fetched).
 * Only the members the project calls.
 */
package net.sf.jasperreports.engine;

public class JRException extends Exception {

    public JRException(String message) {
        super(message);
    }

    public JRException(Throwable cause) {
        super(cause);
    }

    public JRException(String message, Throwable cause) {
        super(message, cause);
    }
}
