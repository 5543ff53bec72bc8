package com.torrotix.ureport;

import java.util.HashMap;

/**
 * The values of one row, keyed by column path (such as {@code product.category.code}).
 */
public class Values extends HashMap<String, String> {
    /**
     * Keys are full column paths. A missing key and a null value both read as null from get.
     */
    private static final long serialVersionUID = 1L;
}
