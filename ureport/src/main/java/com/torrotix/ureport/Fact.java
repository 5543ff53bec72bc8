/*
 * One validated row of a fact table that keeps only values for the fact table's columns and
 * rejects rows missing a required value.
 */
package com.torrotix.ureport;

import org.apache.commons.lang.StringUtils;

public class Fact {
    private final FactTable factTable;
    private final Values values;
    
    public Fact(FactTable factTable, Values values) {
        this.values = new Values();
        this.factTable = factTable;
        
        Columns columns = factTable.getColumns();
        // Input keys that match no column are dropped, and nullable columns absent from the input
        // are stored as null.
        for (Column column : columns) {
            // Look up the value supplied for this column
            String value = values.get(column.getName());
            // Blank counts as missing, so a value of "  " for a non-nullable column throws, and
            // the message includes the whole input row.
            if (!column.isNullable() && (value == null || StringUtils.isBlank(value))) {
                StringBuilder sb = new StringBuilder();
                sb.append("Value for column ").append(column.getName());
                sb.append(" is required. Invalid row is: ").append(values.toString());
                throw new IllegalArgumentException(sb.toString());
            }            
            this.values.put(column.getName(), value);
        }
    }
    
    public FactTable getFactTable() {
        return factTable;
    }
    
    public String getColumnValue(String columnName) {
        return values.get(columnName);
    }
    
    public String getColumnValue(Column column) {
        return getColumnValue(column.getName());
    }
}
