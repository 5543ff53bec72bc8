/*
 * Stand-in for the maker's permissions service com.torrotix.security (not served anywhere):
 * one local user who may do everything; resources are kept in memory for the life of the process.
 */
package com.torrotix.security.persistence;

import com.torrotix.security.Action;

/**
 * Gives actions by name.
 */
public class ActionFactory {
    public Action getActionByName(String name) {
        return new Action(name);
    }
}
