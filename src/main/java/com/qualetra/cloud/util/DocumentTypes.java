/*
 * Decides whether a file belongs in the document section, by a fixed, case-insensitive extension
 * list or, for paths, by the "uploads/documents/" prefix.
 */
package com.qualetra.cloud.util;

import java.util.List;
import java.util.Locale;

/**
 * 判断文件是否归入「文档」区。
 */
public final class DocumentTypes {
    private DocumentTypes() {}

    public static final List<String> EXTENSIONS = List.of(
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt");

    public static boolean isDocumentFileName(String fileName) {
        if (fileName == null || fileName.isEmpty()) return false;
        // Uses the text after the last dot, lower-cased, so "Report.PDF" matches "pdf". A name
        // with no dot, or one ending in a dot like "a.", is false.
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot >= fileName.length() - 1) return false;
        String ext = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        return EXTENSIONS.contains(ext);
    }

    public static boolean isDocumentPath(String docPath) {
        if (docPath == null) return false;
        // Any path under this prefix counts regardless of extension; other paths are judged by the
        // file name after the last slash.
        if (docPath.startsWith("uploads/documents/")) return true;
        int slash = docPath.lastIndexOf('/');
        String fileName = slash >= 0 ? docPath.substring(slash + 1) : docPath;
        return isDocumentFileName(fileName);
    }
}
