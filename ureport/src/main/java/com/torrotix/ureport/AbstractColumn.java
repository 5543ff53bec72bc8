/*
 * Holds a column's fixed identity (name, nullability, primary-key flag and optional linked
 * dimension) together with a settable owning table, display name and description. The owning table
 * is assigned after construction through the protected setTable. Equality and hashing combine the
 * name with that table, so both must be set before a column is compared or stored in a hash-based
 * collection.
 */
package com.torrotix.ureport;

public abstract class AbstractColumn
implements Column {
    private final String name;
    private final boolean nullable;
    private final boolean primaryKey;
    private final Dimension dimension;
    private Table table;
    private String displayName;
    private String description;

    
    protected AbstractColumn(String name, boolean nullable, boolean primaryKey,
            Dimension dimension) {
        this.name = name;
        this.nullable = nullable;
        this.primaryKey = primaryKey;
        this.dimension = dimension;
    }
    
    
    public Table getTable() {
        return table;
    }

    
    protected void setTable(Table table) {
        this.table = table;
    }


    public String getName() {
        return name;
    }
    
    
    public String getDisplayName() {
        // Falls back to the column name when no display name has been set, so clearing the display
        // name with null restores the name.
        return displayName != null ? displayName : getName();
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


    public boolean isNullable() {
        return nullable;
    }

    
    public boolean isPrimaryKey() {
        return primaryKey;
    }

    
    public Dimension getDimension() {
        return dimension;
    }
    
    
    /**
     * Dereferences the owning table, so hashing a column whose table has not yet been set throws
     * NullPointerException.
     */
    @Override
    public int hashCode() {
        return 31 * getTable().hashCode() + getName().hashCode();
    }
    
    
    @Override
    public boolean equals(Object obj) {
        // The instanceof test rejects null and any Column implementation not derived from this
        // class, even one with the same name and table.
        if (!(obj instanceof AbstractColumn)) {
            return false;
        }
        AbstractColumn column = (AbstractColumn) obj;
        return getName().equals(column.getName()) &&
                getTable().equals(column.getTable());
    }
}
