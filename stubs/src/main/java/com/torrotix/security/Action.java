/*
 * Stand-in for the maker's permissions service com.torrotix.security (not served anywhere):
 * one local user who may do everything; resources are kept in memory for the life of the process.
 */
package com.torrotix.security;

/**
 * An action that a user may be allowed to take on a resource.
 */
public class Action {
    private final String name;

    public Action(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
