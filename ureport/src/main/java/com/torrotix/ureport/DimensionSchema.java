package com.torrotix.ureport;

public class DimensionSchema
extends TableSchema {
    private final Boolean mutable;
    
    public DimensionSchema(String schemaAlias, boolean mutable) {
        super(schemaAlias);
        this.mutable = mutable;
    }
    
    public boolean isMutable() {
        return mutable;
    }
}
