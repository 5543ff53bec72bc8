package com.torrotix.ureport;

import java.util.List;

/**
 * An interface for obtaining dimensions.
 */
public interface DimensionFactory {
    /**
     * @param name the name of the dimension to get.
     * @return the dimension with the given name; null if a dimension with that name does not exist.
     */
    public Dimension getDimension(String name);
    
    /**
     * @return a list of the dimensions.
     */
    public List<Dimension> getDimensions();
    
    /**
     * Create a dimension.
     * 
     * @param schema the schema for the dimension to create.
     * @return the dimension created.
     */
    public Dimension createDimension(DimensionSchema schema);
}
