/*
 * A table schema for a dimension that also records whether the dimension is mutable.
 */
package com.torrotix.ureport;

public class DimensionSchema
extends TableSchema {
    private final Boolean mutable;
    
    public DimensionSchema(String name, boolean mutable) {
        super(name);
        this.mutable = mutable;
    }
    
    public boolean isMutable() {
        return mutable;
    }
}
