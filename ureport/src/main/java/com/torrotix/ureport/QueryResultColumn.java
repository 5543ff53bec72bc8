package com.torrotix.ureport;

/**
 * A column of a query result.
 */
public class QueryResultColumn
implements Named {
    private final Table table;
    private final String name;
    
    
    /**
     * The name is stored as given; it is not looked up among the table's columns.
     */
    public QueryResultColumn(Table table, String name) {
        this.table = table;
        this.name = name;
    }
    
    
    /**
     * @return the table the column's values come from.
     */
    public Table getTable() {
        return table;
    }
    
    
    public String getName() {
        return name;
    }
}
