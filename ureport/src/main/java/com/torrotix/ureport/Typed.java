/*
 * Exposes a string naming the kind of the implementing object.
 */
package com.torrotix.ureport;

public interface Typed {

    public String getType();
}
