/*
 * Stand-in for the maker's permissions service com.torrotix.security (not served anywhere):
 * one local user who may do everything; resources are kept in memory for the life of the process.
 */
package com.torrotix.security;

/**
 * A team that resources can be shared with.
 */
public class TeamSpace {
    private final String name;

    public TeamSpace(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
