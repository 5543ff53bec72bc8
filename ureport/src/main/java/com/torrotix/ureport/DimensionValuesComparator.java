package com.torrotix.ureport;

import java.util.Comparator;

/**
 * A class to compare values based on a given dimension's primary key field.
 */
public class DimensionValuesComparator
implements Comparator<Values> {
    private final Dimension dimension;
    
    
    /**
     * Constructor.
     * 
     * @param dimension the dimension to use for the comparison of each value.
     */
    public DimensionValuesComparator(Dimension dimension) {
        this.dimension = dimension;
    }
    
    
    /**
     * Compares primary key values as strings, so "10" sorts before "9". Both Values must contain
     * the key, and the dimension must have a primary key.
     */
    public int compare(Values values1, Values values2) {
        String pkName = dimension.getPrimaryKey().getName();
        
        return values1.get(pkName).compareTo(values2.get(pkName));
    }
}
