/*
 * Contract for objects that expose a name meant for display.
 */
package com.torrotix.ureport;

public interface Displayed {
    public String getDisplayName();
}
