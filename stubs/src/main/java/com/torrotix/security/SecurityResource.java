/*
 * Stand-in for the maker's permissions service com.torrotix.security (not served anywhere):
 * one local user who may do everything; resources are kept in memory for the life of the process.
 */
package com.torrotix.security;

/**
 * A secured resource.
 */
public class SecurityResource {
    private final String id;
    private final SecurityResourceType type;
    private volatile String name;

    public SecurityResource(String id, SecurityResourceType type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public SecurityResourceType getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }
}
