package com.ellerix.miscutilsandroid;

import java.io.File;

/**
 * File path helpers.
 */
public final class PathHelpers {

    private PathHelpers() {
    }

    /**
     * Joins two path parts with exactly one separator between them: combine("/a/", "b") and
     * combine("/a", "/b") both give "/a/b". An empty part gives the other one back.
     */
    public static String combine(String path1, String path2) {
        if (path1 == null || path1.length() == 0) return path2;
        if (path2 == null || path2.length() == 0) return path1;

        String sep = File.separator;
        boolean endsWithSep = path1.endsWith(sep);
        boolean startsWithSep = path2.startsWith(sep);

        if (endsWithSep && startsWithSep) return path1 + path2.substring(sep.length());
        if (endsWithSep || startsWithSep) return path1 + path2;
        return path1 + sep + path2;
    }
}
