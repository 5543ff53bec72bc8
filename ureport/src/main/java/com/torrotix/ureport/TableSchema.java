/*
 * Holds a named table definition as an ordered list of column schemas. Columns are added through
 * createColumn, which rejects repeated names, and are found by name with a linear scan.
 */
package com.torrotix.ureport;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines the basic schema of a table.
 * 
 */
public class TableSchema
        implements Named, Described, Displayed {
    private final String name;
    /**
     * Kept in creation order; getColumns hands out copies of the list.
     */
    private final List<ColumnSchema> columns = new ArrayList<ColumnSchema>();
    private String displayName;
    private String description;

    public TableSchema(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The name check runs first, so a second "id" column throws IllegalArgumentException and
     * leaves the list unchanged.
     */
    public ColumnSchema createColumn(String name, boolean nullable, boolean primaryKey, Dimension dimension) {
        if (getColumnByName(name) != null) {
            throw new IllegalArgumentException("Duplication column of '" + name + "' defined on '" + getName() + "'");
        }
        ColumnSchema column = new ColumnSchema(name, nullable, primaryKey, dimension);
        columns.add(column);
        return column;
    }

    public List<ColumnSchema> getColumns() {
        return new ArrayList<ColumnSchema>(columns);
    }

    /**
     * Returns the first column whose name exactly equals the argument, with case significant, or
     * null when none matches.
     */
    public ColumnSchema getColumnByName(String name) {
        ColumnSchema matchingColumn = null;
        for (ColumnSchema column : columns) {
            if (column.getName().equals(name)) {
                matchingColumn = column;
                break;
            }
        }
        return matchingColumn;
    }
}
