/*
 * Stand-in for the maker's permissions service com.torrotix.security (not served anywhere):
 * one local user who may do everything; resources are kept in memory for the life of the process.
 */
package com.torrotix.security;

/**
 * An unchecked failure of the permissions service.
 */
public class SecurityRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SecurityRuntimeException(Throwable cause) {
        super(cause);
    }

    public SecurityRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
