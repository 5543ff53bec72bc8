/*
 * Stand-in for the maker's permissions service com.torrotix.security (not served anywhere):
 * one local user who may do everything; resources are kept in memory for the life of the process.
 */
package com.torrotix.security;

/**
 * A type of secured resource, such as "Report".
 */
public class SecurityResourceType {
    private final String name;

    public SecurityResourceType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
