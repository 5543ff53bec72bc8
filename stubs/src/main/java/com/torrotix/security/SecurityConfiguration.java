/*
 * Stand-in for the maker's permissions service com.torrotix.security (not served anywhere):
 * one local user who may do everything; resources are kept in memory for the life of the process.
 */
package com.torrotix.security;

import com.torrotix.security.persistence.ActionFactory;
import com.torrotix.security.persistence.ResourceFactory;
import com.torrotix.security.persistence.ResourceTypeFactory;
import com.torrotix.security.persistence.TeamFactory;

/**
 * Gives the factories of the permissions service.
 */
public final class SecurityConfiguration {
    private static final ActionFactory actionFactory = new ActionFactory();
    private static final TeamFactory teamFactory = new TeamFactory();
    private static final ResourceFactory resourceFactory = new ResourceFactory();
    private static final ResourceTypeFactory resourceTypeFactory = new ResourceTypeFactory();

    private SecurityConfiguration() {
    }

    public static ActionFactory getActionFactory() {
        return actionFactory;
    }

    public static TeamFactory getTeamFactory() {
        return teamFactory;
    }

    public static ResourceFactory getResourceFactory() {
        return resourceFactory;
    }

    public static ResourceTypeFactory getResourceTypeFactory() {
        return resourceTypeFactory;
    }
}
