package com.torrotix.ureport;

/**
 * Represents a fact table which references the current fact table.
 * 
 */
public class RelatedFactTable {
    /**
     * Paths are stored as given. Nothing here checks them against either table, so a wrong path
     * only shows up where the relation is used.
     */
    private final String columnPath;
    private final FactTable relatedFactTable;
    private final String relatedColumnPath;

    /**
     * Creates a related fact table.
     * 
     */
    public RelatedFactTable(String columnPath, FactTable relatedFactTable,
            String relatedColumnPath) {
        this.columnPath = columnPath;
        this.relatedFactTable = relatedFactTable;
        this.relatedColumnPath = relatedColumnPath;
    }

    /**
     * This is the table that references the current one, not the current table itself.
     */
    public FactTable getRelatedFactTable() {
        return relatedFactTable;
    }

    /**
     * Gets a path to the column within this fact table to check against the related fact table.
     */
    public String getColumnPath() {
        return columnPath;
    }

    /**
     * Gets a path to the column within the related fact table to check against this fact table.
     */
    public String getRelatedColumnPath() {
        return relatedColumnPath;
    }
}
