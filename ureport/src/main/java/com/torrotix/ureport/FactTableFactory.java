package com.torrotix.ureport;

import java.util.List;

/**
 * An interface for obtaining fact tables.
 */
public interface FactTableFactory {
    /**
     * @param name the name of the fact table to get.
     * @return the fact table with the given name; null if a fact table with that name does not exist.
     */
    public FactTable getFactTable(String name);
    
    /**
     * @return a list of the fact tables.
     */
    public List<FactTable> getFactTables();
    
    /**
     * Create a fact table.
     * 
     * @param schema the schema for the fact table to create.
     * @return the fact table created.
     */
    public FactTable createFactTable(TableSchema schema);
}
