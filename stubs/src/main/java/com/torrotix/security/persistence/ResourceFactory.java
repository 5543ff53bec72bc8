/*
 * Stand-in for the maker's permissions service com.torrotix.security (not served anywhere):
 * one local user who may do everything; resources are kept in memory for the life of the process.
 */
package com.torrotix.security.persistence;

import com.torrotix.security.SecurityException;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates, finds and deletes resources, kept in memory.
 */
public class ResourceFactory {
    private final Map<String, SecurityResource> resources = new ConcurrentHashMap<String, SecurityResource>();

    public SecurityResource createResource(SecurityResourceType type, String name) throws SecurityException {
        SecurityResource resource = new SecurityResource(UUID.randomUUID().toString(), type, name);
        resources.put(resource.getId(), resource);
        return resource;
    }

    public SecurityResource getResourceById(String id) {
        return resources.get(id);
    }

    public void deleteResource(SecurityResource resource) {
        resources.remove(resource.getId());
    }

    /**
     * @return the ids of the resources of the given type
     */
    public Set<String> getResourceIds(SecurityResourceType type) {
        Set<String> ids = new TreeSet<String>();
        for (SecurityResource resource : resources.values()) {
            if (resource.getType().getName().equals(type.getName())) {
                ids.add(resource.getId());
            }
        }
        return ids;
    }
}
