package com.torrotix.ureport;

/**
 * A dimension.
 */
public interface Dimension extends Table {
    /**
     * Get the primary key column.
     * 
     * @return the primary key column or null if there is no primary key column.
     */
    public Column getPrimaryKey();
    
    /**
     * @return {@code true} if the dimension is mutable.
     */
    public boolean isMutable();
    
    /**
     * Populate this dimension with values.
     * 
     * @param valuesList the list of values to populate the dimension with.
     */
    public void populateDimensions(ValuesList valuesList);
}
