/*
 * Stand-in for the maker's permissions service com.torrotix.security (not served anywhere):
 * one local user who may do everything; resources are kept in memory for the life of the process.
 */
package com.torrotix.security.persistence;

import com.torrotix.security.SecurityResourceType;

/**
 * Gives resource types by name.
 */
public class ResourceTypeFactory {
    public SecurityResourceType getResourceTypeByName(String name) {
        return new SecurityResourceType(name);
    }
}
