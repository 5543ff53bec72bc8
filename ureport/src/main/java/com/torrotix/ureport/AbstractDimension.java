/*
 * A table that reports its type as "dimension", records whether it is mutable, and finds its
 * primary-key column by scanning its own columns.
 */
package com.torrotix.ureport;

public abstract class AbstractDimension
extends AbstractTable
implements Dimension {
    public static final String TYPE = "dimension";
    
    /**
     * Boxed, but the constructor always fills it from a primitive, so unboxing in isMutable cannot
     * meet null.
     */
    private final Boolean mutable;
    
    
    protected AbstractDimension(String id, String name, Columns columns,
            boolean mutable) {
        super(id, name, columns);
        
        this.mutable = mutable;
    }
    
    
    @Override
    public String getType() {
        return TYPE;
    }
    
    
    /**
     * Returns the first column flagged as primary key, in column order, or null when none is
     * flagged, so callers must handle a dimension without a key.
     */
    public Column getPrimaryKey() {
        Column primaryKeyColumn = null;
        for (Column column : getColumns()) {
            if (column.isPrimaryKey()) {
                primaryKeyColumn = column;
                break;
            }
        }
        
        return primaryKeyColumn;
    }

    
    public boolean isMutable() {
        return mutable;
    }
}
