/*
 * Stand-in for the maker's permissions service com.torrotix.security (not served anywhere):
 * one local user who may do everything; resources are kept in memory for the life of the process.
 */
package com.torrotix.security;

/**
 * Gives the user of the current request.
 */
public interface UserLookup {
    public SecurityUser getCurrentUser();
}
