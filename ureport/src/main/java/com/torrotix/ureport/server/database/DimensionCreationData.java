/*
 * Gathers, for each dimension a fact table refers to, the rows to insert and, after insertion, the
 * mapping from primary key values to database ids. addDimension registers each path through which
 * a dimension is reached. addValuesFromFactCreation reads that dimension's column values from a
 * fact row by path and stores one row per primary key value. setDimensionIds later records the
 * key-to-id map that getDimensionId reads. A dimension must go through addDimension before the
 * other calls, because only that method creates its map entries.
 */
package com.torrotix.ureport.server.database;

import com.torrotix.ureport.Column;
import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.Values;
import com.torrotix.ureport.ValuesList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

class DimensionCreationData {
    /**
     * Rows waiting to be inserted, one per distinct primary key value for each dimension.
     */
    final private Map<Dimension, UniqueDimensionValues> dimensionValues =
        new HashMap<Dimension, UniqueDimensionValues>();
    /**
     * Primary key values in the order they were seen, duplicates included. These are used later to
     * look up the inserted ids.
     */
    final private Map<Dimension, List<String>> dimensionPKValues =
        new HashMap<Dimension, List<String>>();
    /**
     * One entry for each path through which the dimension is referenced.
     */
    final private Map<Dimension, List<CreationReferencedDimension>> dimensionReferenceMap =
        new HashMap<Dimension, List<CreationReferencedDimension>>();
    
    // <Dimension <PK_Value, ID_Value>>
    final private Map<Dimension, Map<String, String>> dimensionIdMaps =
        new HashMap<Dimension, Map<String,String>>();

    /**
     * Track dimension columns referenced from fact table.
     * 
     * @param prefix Prefix of column name.
     * @param dimension Dimension referenced from fact table.
     * @param nullable True if nullable reference, false otherwise.
     */
    void addDimension(String prefix, Dimension dimension, boolean nullable) {
        // The first registration creates the containers. A dimension reached again through another
        // prefix, such as "billing" and then "shipping", only adds a second reference entry.
        if (!dimensionValues.containsKey(dimension)) {
            dimensionValues.put(dimension, new UniqueDimensionValues());
            dimensionPKValues.put(dimension, new ArrayList<String>());
            dimensionReferenceMap.put(dimension, new ArrayList<CreationReferencedDimension>());
        }
        
        CreationReferencedDimension referencedDimension =
            new CreationReferencedDimension(prefix, dimension, nullable);
        
        // Add each column to reference
        for (Column dimensionColumn : dimension.getColumns()) {
            // Prefix content
            String pathPrefix = StringUtils.isBlank(prefix) ? "" : prefix + ".";
            // With prefix "customer" and column "name", the path is "customer.name". A blank
            // prefix leaves just "name".
            String dimensionColumnPath = pathPrefix + dimensionColumn.getName();
            
            CreationReferencedDimensionColumn referencedColumn =
                new CreationReferencedDimensionColumn(dimensionColumnPath, dimensionColumn);
            referencedDimension.addColumn(referencedColumn);
        }
        
        dimensionReferenceMap.get(dimension).add(referencedDimension);
    }

    List<Dimension> getDimensions() {
        // Returns a copy whose order follows HashMap iteration, so it is unspecified.
        return new ArrayList<Dimension>(dimensionValues.keySet());
    }

    /**
     * Returns the first reference whose path equals the given one. A null path matches a null
     * path, and the result is null when nothing matches.
     */
    CreationReferencedDimension getReferencedDimension(Dimension dimension, String path) {
        CreationReferencedDimension match = null;
        for (CreationReferencedDimension referencedDimension : getReferencedDimensions(dimension)) {
            if (ObjectUtils.equals(path, referencedDimension.getPath())) {
                match = referencedDimension;
                break;
            }
        }
        return match;
    }

    List<CreationReferencedDimension> getReferencedDimensions(Dimension dimension) {
        return dimensionReferenceMap.get(dimension);
    }

    void addValues(Dimension dimension, Values values) {
        // Keyed by primary key value, so each dimension row is kept only once
        Column primaryKey = dimension.getPrimaryKey();
        // The row is keyed by its primary key value, and a later row with the same key replaces
        // the earlier one. For example, two fact rows that both carry customer key "42" leave one
        // stored row.
        String primaryKeyValue = values.get(primaryKey.getName());
        UniqueDimensionValues uniqueDimensionValues = dimensionValues.get(dimension);
        uniqueDimensionValues.put(primaryKeyValue, values);
    }

    ValuesList getValuesList(Dimension dimension) {
        UniqueDimensionValues values = dimensionValues.get(dimension);
        return values.getValuesList();
    }
    
    /**
     * Values are appended without de-duplication.
     */
    void addPKValue(Dimension dimension, String pkValue) {
        dimensionPKValues.get(dimension).add(pkValue);
    }
    
    List<String> getPKValues(Dimension dimension) {
        // Returns a copy, so callers cannot change the stored list.
        return new ArrayList<String>(dimensionPKValues.get(dimension));
    }

    /**
     * Analysis Values object to track values for this dimension to be created.
     * @param dimension Dimension to be created for this fact processing.
     * @param factValueMap Wrapper of values for a row in a fact table to insert.
     */
    void addValuesFromFactCreation(Dimension dimension, Values factValueMap) {
        for (CreationReferencedDimension reference : getReferencedDimensions(dimension)) {
            // A reference is processed when it is not nullable, or when at least one of its values
            // is present. A nullable reference whose values are all null produces no dimension
            // row.
            if (!reference.isNullable() 
                    || !areAllValuesForDimensionNull(reference, dimension, factValueMap)) {
                
                Values dimensionValues = new Values();
                for (CreationReferencedDimensionColumn referenceColumn : reference.getColumns()) {
                    Column dimensionColumn = referenceColumn.getColumn();
                    String factValueMapColumnName = referenceColumn.getPath();
                    if (dimensionColumn.getDimension() != null) {
                        Column childPKColumn = dimensionColumn.getDimension().getPrimaryKey();
                        // A column that points to another dimension holds that dimension's key. It
                        // is read from the path extended by the child key name, for example
                        // "customer.region" plus "code" gives "customer.region.code".
                        factValueMapColumnName = factValueMapColumnName + "." + childPKColumn.getName();
                    }
                    String value = factValueMap.get(factValueMapColumnName);
                    if (factValueMapColumnName == null) {
                        throw new IllegalStateException("No column name found for dimension '" 
                                + dimension.getName() + "', column '" + dimensionColumn.getName() + "'");
                    }
                    else if (!dimensionColumn.isNullable() && value == null) {
                        throw new IllegalArgumentException(
                                "Dimension column named '" + factValueMapColumnName + "' value is required");
                    }
                    // The key value is also recorded in the key list used afterwards to fetch the
                    // inserted ids.
                    if (dimensionColumn.isPrimaryKey()) {
                        addPKValue(dimension, value);
                    }
                    // The value is stored under the bare column name, not the path, so the row
                    // matches the dimension's own columns.
                    dimensionValues.put(dimensionColumn.getName(), value);
                }
                addValues(dimension, dimensionValues);
            }
        }
    }

    private boolean areAllValuesForDimensionNull(
            CreationReferencedDimension reference, Dimension dimension, Values factValueMap) {
        // Stays true until a non-null value is found, so a reference with no columns counts as all
        // null.
        boolean result = true;
        
        for (CreationReferencedDimensionColumn referenceColumn : reference.getColumns()) {
            Column dimensionColumn = referenceColumn.getColumn();
            String factValueMapColumnName = referenceColumn.getPath();
            if (dimensionColumn.getDimension() != null) {
                Column childPKColumn = dimensionColumn.getDimension().getPrimaryKey();
                factValueMapColumnName = factValueMapColumnName + "." + childPKColumn.getName();
            }
            String value = factValueMap.get(factValueMapColumnName);
            if (factValueMapColumnName == null) {
                throw new IllegalStateException("No column name found for dimension '" 
                        + dimension.getName() + "', column '" + dimensionColumn.getName() + "'");
            }
            if (value != null) {
                result = false;
                break;
            }
        }
        
        return result;
    }

    void setDimensionIds(Dimension dimension, Map<String, String> pk2idMap) {
        // Replaces any map stored earlier for this dimension.
        dimensionIdMaps.put(dimension, pk2idMap);
    }

    String getDimensionId(Dimension dimension, String dimensionValue) {
        // Returns null when the key value is not in the map.
        return dimensionIdMaps.get(dimension).get(dimensionValue);
    }
}
