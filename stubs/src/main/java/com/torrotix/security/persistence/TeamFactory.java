/*
 * Stand-in for the maker's permissions service com.torrotix.security (not served anywhere):
 * one local user who may do everything; resources are kept in memory for the life of the process.
 */
package com.torrotix.security.persistence;

import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.TeamSpace;

/**
 * Gives teams; any id or name names a team. Sharing a resource with a team changes nothing here,
 * since the local user may already do everything.
 */
public class TeamFactory {
    public TeamSpace getTeamById(String id) {
        return new TeamSpace(id);
    }

    public TeamSpace getTeamByName(String name) {
        return new TeamSpace(name);
    }

    public void addResourceRoleForResourceToTeam(String role, SecurityResource resource, TeamSpace team)
            throws SecurityException {
        if (resource == null || team == null) {
            throw new SecurityException("A resource and a team are required");
        }
    }
}
