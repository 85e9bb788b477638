package com.brirenex.jasperserver.ps.OIDC;

/**
 * <p>
 * For internal use.
 * Communication method of the token.
 **/
enum TOKENMETHOD {
    /**
     * Send data through the POST message body.
     * Token will not be visible in the user's browser.
     */
    POST,
    /**
     * Send data through the URL.
     * Token will be visible in the user's browser history and log files, and browser bookmarks.
     */
    GET
}
