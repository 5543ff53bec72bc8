package com.torrotix.ureport;

/**
 * A dimension column of a query, with its alias.
 */
public class QueryDimension {
    private final Column column;
    private final String alias;
    
    
    /**
     * Column and alias are fixed at construction. The alias is stored as given, without checks.
     */
    public QueryDimension(Column column, String alias) {
        this.column = column;
        this.alias = alias;
    }
    
    
    public Column getColumn() {
        return column;
    }
    
    
    public String getAlias() {
        return alias;
    }
}
