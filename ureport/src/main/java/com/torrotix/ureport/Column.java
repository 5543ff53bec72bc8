/*
 * Describes a column as named, described and displayed, with its owning table, nullability,
 * primary-key flag and linked dimension.
 */
package com.torrotix.ureport;

public interface Column
extends Named, Described, Displayed {
    public Table getTable();
    public boolean isNullable();
    public boolean isPrimaryKey();
    public Dimension getDimension();
}
