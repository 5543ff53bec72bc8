/*
 * Describes one column. The name, nullability, primary-key flag and referenced dimension are fixed
 * at construction. The display name and description stay null until their setters are called, so
 * they can be filled in after the schema is built and changed later.
 */
package com.torrotix.ureport;

/**
 * Defines a column of a {@link TableSchema}.
 */
public class ColumnSchema
implements Named, Described, Displayed {
    private final String name;
    private final boolean nullable;
    private final boolean primaryKey;
    private final Dimension dimension;
    private String displayName;
    private String description;
    
    
    /**
     * Nothing is validated, so a null name or dimension is stored exactly as given.
     */
    public ColumnSchema(String name, boolean nullable, boolean primaryKey, Dimension dimension) {
        this.name = name;
        this.nullable = nullable;
        this.primaryKey = primaryKey;
        this.dimension = dimension;
    }
    
    
    public String getName() {
        return name;
    }
    
    
    public boolean isNullable() {
        return nullable;
    }
    
    
    public boolean isPrimaryKey() {
        return primaryKey;
    }
    
    
    /**
     * @return the dimension this column references, or null.
     */
    public Dimension getDimension() {
        return dimension;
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
}
