/*
 * Stand-in for the maker's library com.torrotix.persistence (not served anywhere).
 */
package com.torrotix.persistence.hibernate;

import org.hibernate.Session;

/**
 * Gives the Hibernate session of the current unit of work.
 */
public interface SessionLookup {
    public Session getSession();
}
