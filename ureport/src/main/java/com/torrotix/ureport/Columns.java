package com.torrotix.ureport;

import java.util.ArrayList;

/**
 * A class to hold Column instances.
 */
public class Columns
extends ArrayList<Column> {
    private static final long serialVersionUID = 1L;

    
    /**
     * Constructor.
     */
    public Columns() {
        super();
    }
    
    
    /**
     * Constructor.
     * 
     * @param columns the columns to add to this collection.
     */
    public Columns(Columns columns) {
        // Copies the elements, so later changes to either list leave the other untouched.
        super(columns);
    }
}
