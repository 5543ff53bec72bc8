package com.torrotix.ureport.server.database;

import com.torrotix.commons.graph.Graph;
import com.torrotix.ureport.Column;
import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.DimensionGraphFactory;
import com.torrotix.ureport.Table;
import com.torrotix.ureport.Values;
import com.torrotix.ureport.ValuesList;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class for analyzing fact data to be created for the dimension values to created.
 */
class FactCreationDimensionHelper {
    
    // Base table to analyze
    final private Table baseTable;
    // List of string path names used to access the fact values on the ValuesList
    final List<String> factColumnNames = new ArrayList<String>();
    // Column paths per dimension
    final Map<Dimension, Set<String>> dimensionPathsMap = new HashMap<Dimension, Set<String>>();

    // Dimensions to create and their values
    final DimensionCreationData dimensionCreationData = new DimensionCreationData();
    
    /**
     * 
     * @param baseTable Fact table to query information.
     * @param valuesList  List of values to filter dimension data.
     */
    FactCreationDimensionHelper(Table baseTable, ValuesList valuesList) {
        // Order matters: addTableColumnNames registers the dimensions that
        // processFactValuesListForDimensionData then iterates, so reversing the calls would
        // collect no dimension values.
        this.baseTable = baseTable;
        // Retrieve fact table columns and related dimension columns
        addTableColumnNames(null, baseTable, false);
        // Prepare Values objects to be used for dimension creation
        processFactValuesListForDimensionData(valuesList);
    }

    /**
     * Insert dimensions and related data.
     * @param connection Database transaction to use for this operation.
     * @param dimensionFactory  Dimension factory component containing insertion methods.
     * @throws SQLException Thrown during insert of dimensions rows.
     */
    void processDimensionData(Connection connection, DatabaseDimensionFactory dimensionFactory)
            throws SQLException {
        
        // Use these dimensions for topological ordering of dimensions to create
        Graph<Dimension> graph = new DimensionGraphFactory().createDimensionGraph(baseTable);
        // The graph order puts a referenced dimension before the dimensions that point to it. That
        // way its ids are already stored when a later dimension swaps primary keys for ids.
        List<Dimension> dimensionList = new ArrayList<Dimension>();
        graph.addOrderedDataToList(dimensionList);
        
        // Iterate through dimension ordering as dependent dimensions will be created first
        for (Dimension dimension : dimensionList) {
            ValuesList dimensionValuesList = dimensionCreationData.getValuesList(dimension);
            // Handle dimension ID reference
            for (Column column : dimension.getColumns()) {
                // If a column is a reference to another dimension, replace its PK value
                // with the ID of the referenced dimension row
                Dimension childDimension = column.getDimension();
                if (childDimension != null) {
                    // The primary key in each row is replaced by the row id before the insert, so
                    // the stored column holds the referenced row id.
                    for (Values values : dimensionValuesList) {
                        String childDimensionPKValue = values.get(column.getName());
                        String childDimensionIDValue =
                            dimensionCreationData.getDimensionId(childDimension, childDimensionPKValue);
                        values.put(column.getName(), childDimensionIDValue);
                    }
                }
            }
            
            // Insert all dimension values
            dimensionFactory.insertDimensionValues(connection, dimension, dimensionValuesList);
            
            // Retrieve the dimension IDs for referencing at the fact table level
            List<String> dimensionPkValues = dimensionCreationData.getPKValues(dimension);
            // The ids are read back after the insert and stored for the dimensions handled later
            // and for the fact rows.
            Map<String, String> pk2idMap =
                dimensionFactory.lookupIdsForPrimaryKeys(connection, dimension, dimensionPkValues);
            dimensionCreationData.setDimensionIds(dimension, pk2idMap);
        }
    }

    /**
     * Only gives an id once processDimensionData has stored the ids of that dimension.
     */
    String lookupDimensionIdByPrimaryKey(Dimension dimension, String dimensionValue) {
        return dimensionCreationData.getDimensionId(dimension, dimensionValue);
    }
    
    /**
     * Helper method used to parse table columns using recursion to populate:
     *     (1) Column names for building the Values object based on the ResultSet (as a full path).
     *     (2) Dimension information used during preparation of Dimension values.
     * @param prefix Prefix (if any used) for the column
     * @param table Table to parse columns.
     * @param nullable True if table reference is null in parent table.
     */
    private void addTableColumnNames(String prefix, Table table, boolean nullable) {
        // If the base table is itself a dimension, it is registered with a null prefix.
        Dimension dimension = table instanceof Dimension ? (Dimension) table : null;
        if (dimension != null) {
            // Add Dimension so that it is populated prior to fact insertion
            dimensionCreationData.addDimension(prefix, dimension, nullable);
        }
        
        for (Column column : table.getColumns()) {
            // Column path
            String columnPath = prefix == null ? column.getName() : prefix + "." + column.getName();
            // Determine if should add column or follow dimension reference
            Dimension columnDimension = column.getDimension();
            if (columnDimension == null) {
                // Only plain columns go into factColumnNames; a reference column is replaced by
                // the columns of the dimension it points to.
                factColumnNames.add(columnPath);
            }
            else {
                addTableColumnNames(columnPath, columnDimension, column.isNullable());
            }
        }
    }
    
    /**
     * Helper method used to analyze all values for a particular dimension and organize by dimension table.
     * @param valuesList List of values to create in the database.
     */
    private void processFactValuesListForDimensionData(ValuesList valuesList) {
        // Every fact row is offered to every dimension, so the work is dimensions times rows.
        for (Dimension dimension : dimensionCreationData.getDimensions()) {
            for (Values values : valuesList) {
                dimensionCreationData.addValuesFromFactCreation(dimension, values);
            }
        }
    }
}
