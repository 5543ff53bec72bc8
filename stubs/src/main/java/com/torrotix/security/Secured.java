/*
 * Stand-in for the maker's permissions service com.torrotix.security (not served anywhere):
 * one local user who may do everything; resources are kept in memory for the life of the process.
 */
package com.torrotix.security;

/**
 * An object protected by a security resource.
 */
public interface Secured {
    public SecurityResource getSecurityResource();

    public String getSecurityResourceId();
}
