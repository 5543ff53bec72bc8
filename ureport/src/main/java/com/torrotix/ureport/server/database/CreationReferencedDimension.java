/*
 * Groups a dimension under a path string, together with a nullable flag and the columns collected
 * for it, each column under its own path.
 */
package com.torrotix.ureport.server.database;

import com.torrotix.ureport.Dimension;

import java.util.ArrayList;
import java.util.List;

class CreationReferencedDimension {
    private final String path;
    private final Dimension dimension;
    private final boolean nullable;
    /**
     * Columns keep the order in which addColumn was called.
     */
    private final List<CreationReferencedDimensionColumn> columns = new ArrayList<CreationReferencedDimensionColumn>();

    CreationReferencedDimension(String path, Dimension dimension, boolean nullable) {
        this.path = path;
        this.dimension = dimension;
        this.nullable = nullable;
    }

    String getPath() {
        return this.path;
    }

    Dimension getDimension() {
        return this.dimension;
    }

    boolean isNullable() {
        return this.nullable;
    }

    void addColumn(CreationReferencedDimensionColumn column) {
        columns.add(column);
    }

    List<CreationReferencedDimensionColumn> getColumns() {
        // Returns a new copy, so changes to the result never reach the stored list.
        return new ArrayList<CreationReferencedDimensionColumn>(columns);
    }
}
