/*
 * Contract for objects that carry a readable and writable free-text description.
 */
package com.torrotix.ureport;

public interface Described {
    public String getDescription();
    public void setDescription(String description);
}
