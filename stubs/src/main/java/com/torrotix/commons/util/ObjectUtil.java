/*
 * Stand-in for the maker's library com.torrotix.commons (not served anywhere).
 */
package com.torrotix.commons.util;

import org.apache.commons.lang.ObjectUtils;

/**
 * Object helpers.
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * @return {@code true} when both objects are null or equal.
     */
    public static boolean isEqual(Object object1, Object object2) {
        return ObjectUtils.equals(object1, object2);
    }
}
