/*
 * Contract for objects identified by a name.
 */
package com.torrotix.ureport;

public interface Named {
    public String getName();
}
