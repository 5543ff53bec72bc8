/*
 * The two sort directions, ascending and descending, used when ordering queries.
 */
package com.torrotix.ureport;

public enum OrderDirection {
    ASC, DESC
}
