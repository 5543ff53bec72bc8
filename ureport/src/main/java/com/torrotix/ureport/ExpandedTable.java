/*
 * Marker subtype of Table that declares no members of its own.
 */
package com.torrotix.ureport;

public interface ExpandedTable extends Table {
}
