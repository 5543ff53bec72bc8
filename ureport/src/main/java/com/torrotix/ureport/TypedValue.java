package com.torrotix.ureport;

/**
 * A statement parameter value with its SQL type (one of {@link java.sql.Types}).
 */
public class TypedValue {
    private final int type;
    private final Object value;
    
    
    /**
     * type is not checked against java.sql.Types, and value may be null.
     */
    public TypedValue(int type, Object value) {
        this.type = type;
        this.value = value;
    }
    
    
    public int getType() {
        return type;
    }
    
    
    public Object getValue() {
        return value;
    }
}
