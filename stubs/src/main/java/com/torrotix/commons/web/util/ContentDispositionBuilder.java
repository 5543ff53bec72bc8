/*
 * Stand-in for the maker's library com.torrotix.commons (not served anywhere):
 * builds a Content-Disposition header value.
 */
package com.torrotix.commons.web.util;

/**
 * Builds the value of a Content-Disposition header.
 */
public class ContentDispositionBuilder {
    public static final String CONTENT_DISPOSITION_HEADER = "Content-Disposition";

    private String fileName;
    private boolean forceDownload;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @param forceDownload {@code true} for an attachment, {@code false} to show the content inline
     */
    public void setForceDownload(boolean forceDownload) {
        this.forceDownload = forceDownload;
    }

    /**
     * @return e.g. {@code attachment; filename="report.json"}
     */
    public String build() {
        StringBuilder value = new StringBuilder(forceDownload ? "attachment" : "inline");
        if (fileName != null) {
            value.append("; filename=\"").append(fileName.replace("\"", "\\\"")).append('"');
        }
        return value.toString();
    }
}
