/*
 * Joins two path strings with a single separator.
 */
package com.brirenex.jasperserver.export.util;

/**
 * Joins the relative paths of an export folder.
 */
public class PathUtils {

    public static String concatPaths(String parent, String child) {
        if (child == null || child.length() == 0) {
            return parent;
        }
        if (parent == null || parent.length() == 0) {
            return child;
        }
        // A slash is added only when neither side has one at the seam: "a" and "b" give "a/b", and
        // "a/" and "b" also give "a/b".
        return parent.endsWith("/") || child.startsWith("/") ? parent + child : parent + "/" + child;
    }
}
