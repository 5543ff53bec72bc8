/*
 * Stand-in for the maker's permissions service com.torrotix.security (not served anywhere):
 * one local user who may do everything; resources are kept in memory for the life of the process.
 */
package com.torrotix.security;

/**
 * Answers permission questions for the current user: the one local user may do everything.
 */
public class Authority {
    private static final Authority instance = new Authority();

    public static Authority getInstance() {
        return instance;
    }

    public boolean hasPermission(Secured secured, Action action) {
        return true;
    }

    public void assertPermission(Action action) {
        // the local user is allowed every action
    }

    public void assertPermission(Secured secured, Action action) {
        // the local user is allowed every action on every resource
    }
}
