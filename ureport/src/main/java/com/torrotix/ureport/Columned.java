/*
 * Contract for objects that expose their columns, look a column up by name and test whether a
 * given column belongs to them.
 */
package com.torrotix.ureport;

public interface Columned {
    public Columns getColumns();
    public Column getColumnByName(String name);
    public boolean containsColumn(Column column);
}
