package com.torrotix.ureport.web.rest.providers;

import javax.ws.rs.core.MediaType;

/**
 * Custom media types that do not exist in JAX-RS and that we want to support.
 */
public interface MediaTypes {
    public static final String TEXT_CSV = "text/csv";
    /**
     * Keep this in step with TEXT_CSV, because providers compare its type and subtype.
     */
    public static final MediaType TEXT_CSV_TYPE = new MediaType("text", "csv");
}
