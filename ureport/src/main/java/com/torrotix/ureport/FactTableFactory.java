package com.torrotix.ureport;

import java.util.List;

/**
 * An interface for obtaining fact tables.
 */
public interface FactTableFactory {
    /**
     * @param id the id of the fact table to get.
     * @return the fact table with the given id; null if a fact table with that id does not exist.
     */
    public FactTable getFactTable(String id);
    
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
