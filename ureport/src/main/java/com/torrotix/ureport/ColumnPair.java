/*
 * Immutable holder of two Column references: both are set once in the constructor and read back
 * through the two getters, with no checks on either.
 */
package com.torrotix.ureport;

/**
 * Two columns joined to each other.
 */
public class ColumnPair {
    private final Column column1;
    private final Column column2;
    
    
    public ColumnPair(Column column1, Column column2) {
        this.column1 = column1;
        this.column2 = column2;
    }
    
    
    public Column getColumn1() {
        return column1;
    }
    
    
    public Column getColumn2() {
        return column2;
    }
}
