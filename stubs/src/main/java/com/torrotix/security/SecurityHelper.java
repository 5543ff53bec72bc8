/*
 * Stand-in for the maker's permissions service com.torrotix.security (not served anywhere):
 * one local user who may do everything; resources are kept in memory for the life of the process.
 */
package com.torrotix.security;

import java.util.Set;

/**
 * Finds the resources a user may act on.
 */
public class SecurityHelper {

    /**
     * @return the ids of the resources of the type created in this process: the local user may act
     *         on all of them
     */
    public Set<String> getResourceIdsAccessibleForUser(SecurityResourceType type, Action action,
            SecurityUser user) throws SecurityException {
        return SecurityConfiguration.getResourceFactory().getResourceIds(type);
    }
}
