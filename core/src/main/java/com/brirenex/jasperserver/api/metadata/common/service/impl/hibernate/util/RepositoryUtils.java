/*
 * Does the string arithmetic on absolute repository paths that the in-memory repository uses to
 * move, copy and delete subtrees.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.util;

/**
 * Repository path arithmetic; paths are absolute, "/" is the root.
 */
public class RepositoryUtils {

    public static String getName(String path) {
        if ("/".equals(path)) {
            return "/";
        }
        // Text after the last slash: "/a/b" gives "b".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getParentPath(String path) {
        if ("/".equals(path)) {
            return null;
        }
        int sep = path.lastIndexOf('/');
        // "/a" has its slash at 0, so its parent is "/"; "/a/b" gives "/a".
        return sep <= 0 ? "/" : path.substring(0, sep);
    }

    public static boolean isAncestorOrEqual(String ancestor, String path) {
        if ("/".equals(ancestor)) {
            return path.startsWith("/");
        }
        // The added slash keeps "/a" from counting as an ancestor of "/ab".
        return path.equals(ancestor) || path.startsWith(ancestor + "/");
    }

    public static String concatenatePaths(String parent, String path) {
        if ("/".equals(path)) {
            return parent;
        }
        if ("/".equals(parent)) {
            return path;
        }
        // A separator is added only when missing: "/a" with "b" or "/b" both give "/a/b".
        return parent + (path.startsWith("/") ? "" : "/") + path;
    }
}
