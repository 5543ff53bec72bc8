package com.torrotix.ureport;

/**
 * An interface for a column path within a query. It may be a simple column or 
 * specified with an aggregate function.
 */
public interface QueryColumnPath {
    /**
     * The path text, without any aggregate wrapper.
     */
    public String getColumnPath();
    public AggregateFunction getFunction();
    public boolean hasFunction();
    public String getAlias();
    public void setAlias(String alias);
}
