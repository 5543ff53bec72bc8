/*
 * Represents a query column built from several parts joined by "+", such as first + ' ' + last.
 * The constructor splits the path text and turns each quoted part into a constant path and each
 * other part into a simple column path, keeping the parts in their original order. Every column
 * part receives this path's aggregate function. Equality and hashing use only the query's table
 * and the original path text. Query.addQueryColumn relies on this to reuse an instance already
 * added with the same text.
 */
package com.torrotix.ureport;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A class describing a column path within a query that is a concatenation of
 * multiple column paths and string constants.
 */
public class ConcatenatedQueryColumnPath
implements QueryColumnPath {    
    /**
     * Splits on each plus sign and absorbs the whitespace around it, so "a + 'x' + b" gives three
     * parts and text without a plus gives one part. Null input returns null.
     */
    static String[] splitColumnConcatenation(String columnPath) {
        if (columnPath == null) {
            return null;
        }
        
        return columnPath.split("\\s*\\+\\s*");
    }
    
    
    /**
     * A part counts as a constant only when it both starts and ends with a single quote, or both
     * starts and ends with a double quote.
     */
    static boolean isStringConstantPart(String columnPathPart) {
        return columnPathPart != null &&
                (columnPathPart.startsWith("'") && columnPathPart.endsWith("'") ||
                columnPathPart.startsWith("\"") && columnPathPart.endsWith("\""));
    }

    
    private final Table table;
    private final String columnPath;
    private final AggregateFunction function;
    private final List<QueryColumnPath> columnPaths;
    private String alias;
    

    public ConcatenatedQueryColumnPath(Query query, String columnPath,
            AggregateFunction function) {
        this.columnPaths = new ArrayList<QueryColumnPath>();
        this.table = query.getTable();
        this.columnPath = columnPath;
        this.function = function;
        
        String[] columnPathParts = splitColumnConcatenation(columnPath);
        // A null columnPath makes the split return null, so this loop throws NullPointerException.
        for (String columnPathPart : columnPathParts) {
            if (isStringConstantPart(columnPathPart)) {
                // Remove quotes around string constant
                String constantValue = columnPathPart.substring(1, 
                        columnPathPart.length() - 1);
                columnPaths.add(new ConstantQueryColumnPath(constantValue));
            }
            else {
                // Each column part gets the same function, so for SUM with "a + b" both a and b
                // are built with SUM.
                columnPaths.add(new SimpleQueryColumnPath(query, columnPathPart, 
                        function));
            }
        }
    }
    
    
    public Table getTable() {
        return table;
    }
    
    
    public AggregateFunction getFunction() {
        return function;
    }
    
    
    public boolean hasFunction() {
        return function != null;
    }
    
    
    public String getAlias() {
        return alias;
    }
    
    
    public void setAlias(String alias) {
        this.alias = alias;
    }
    
    
    public String getColumnPath() {
        return columnPath;
    }
    
    
    /**
     * Returns a new list, so callers cannot add or remove parts of this path.
     */
    public List<QueryColumnPath> getColumnPaths() {
        return new ArrayList<QueryColumnPath>(columnPaths);
    }
    
    
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null && obj instanceof ConcatenatedQueryColumnPath) {
            ConcatenatedQueryColumnPath queryColumnPath = 
                    (ConcatenatedQueryColumnPath) obj;
            // The function and alias are not compared, so paths with the same table and text are
            // equal whatever aggregate they carry.
            boolean tableMatch = this.table.equals(queryColumnPath.getTable());
            boolean columnPathMatch = StringUtils.equals(getColumnPath(), 
                    queryColumnPath.getColumnPath());
            result = tableMatch && columnPathMatch;
        }
        return result;
    }
    
    
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, which keeps equal instances hashing alike.
        return new HashCodeBuilder().append(table).append(getColumnPath()).toHashCode();
    }
}
