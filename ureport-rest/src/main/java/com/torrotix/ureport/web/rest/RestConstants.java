package com.torrotix.ureport.web.rest;

/**
 * Fields declared in an interface are implicitly public, static and final.
 */
public interface RestConstants {
    
    /**
     * HTTP header name for error message.
     */
    public static final String HEADER_ERROR_MESSAGE = "Error-Message";
}
