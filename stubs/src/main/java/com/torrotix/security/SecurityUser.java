/*
 * Stand-in for the maker's permissions service com.torrotix.security (not served anywhere):
 * one local user who may do everything; resources are kept in memory for the life of the process.
 */
package com.torrotix.security;

/**
 * A user.
 */
public class SecurityUser {
    private final String name;

    public SecurityUser(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
