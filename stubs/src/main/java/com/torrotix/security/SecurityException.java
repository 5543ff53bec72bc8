/*
 * Stand-in for the maker's permissions service com.torrotix.security (not served anywhere):
 * one local user who may do everything; resources are kept in memory for the life of the process.
 */
package com.torrotix.security;

/**
 * A failure of the permissions service.
 */
public class SecurityException extends Exception {
    private static final long serialVersionUID = 1L;

    public SecurityException(String message) {
        super(message);
    }
}
