package com.torrotix.ureport;

/**
 * Base of the tables: an id, a name, columns, a display name and a description.
 * Tables are equal when their ids are, since the same table is restored as new objects.
 */
public abstract class AbstractTable
implements Table {
    /**
     * The value getType returns for every table built on this class.
     */
    public static final String TYPE = "table";
    
    private final String id;
    private final String name;
    private final Columns columns;
    private String displayName;
    private String description;
    
    
    protected AbstractTable(String id, String name, Columns columns) {
        this.id = id;
        this.name = name;
        this.columns = new Columns(columns);
    }
    
    
    /**
     * @return the id of the table.
     */
    public String getId() {
        return id;
    }
    
    
    public String getName() {
        return name;
    }
    
    
    /**
     * @return the display name, or the name when no display name is set.
     */
    public String getDisplayName() {
        return displayName != null ? displayName : getName();
    }
    
    
    /**
     * @param displayName the name to display.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    
    public String getDescription() {
        return description;
    }
    
    
    /**
     * @param description the description of the table.
     */
    public void setDescription(String description) {
        this.description = description;
    }
    
    
    public String getType() {
        return TYPE;
    }
    
    
    public Columns getColumns() {
        return new Columns(columns);
    }
    
    
    /**
     * Returns the first column whose name matches exactly, case included. Returns null when there
     * is none.
     */
    public Column getColumnByName(String name) {
        for (Column column : columns) {
            if (column.getName().equals(name)) {
                return column;
            }
        }
        return null;
    }
    
    
    public boolean containsColumn(Column column) {
        return columns.contains(column);
    }
    
    
    @Override
    public int hashCode() {
        // A table without an id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }
    
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AbstractTable)) {
            return false;
        }
        // With a null id, equals is false even when the table is compared with itself. Any two
        // AbstractTable subclasses with the same id are equal.
        return id != null && id.equals(((AbstractTable) obj).getId());
    }
}
