/*
 * Decodes a URL-encoded string as UTF-8, passing null through.
 */
package com.brirenex.jasperserver.war.common;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import com.brirenex.jasperserver.api.JSExceptionWrapper;

/**
 * Decodes URI parts of requests.
 */
public class URIUtil {

    public static String uriDecode(String uri) {
        if (uri == null) {
            return null;
        }
        try {
            // Form decoding: "a+b%2Fc" becomes "a b/c", and a malformed escape such as "%zz"
            // throws IllegalArgumentException.
            return URLDecoder.decode(uri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new JSExceptionWrapper(e);
        }
    }
}
