/*
 * Resolves a dotted column path such as "orders.customer.region" against a query into the final
 * column and the table that owns it, and records each column passed on the way. The first segment
 * may name a join alias, and then resolution continues in that joined query. Otherwise the
 * segments are resolved as columns, and each column before the last must lead into a dimension.
 * All resolution happens in the constructor, so the getters only read recorded state. Equality and
 * hashing use the owning table and the raw path string.
 */
package com.torrotix.ureport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class SimpleQueryColumnPath implements QueryColumnPath {
    /**
     * Splits on literal dots, so "a.b" gives ["a", "b"] and a null path gives null.
     */
    static String[] splitColumnParts(String columnPath) {
        if (columnPath == null) {
            return null;
        }

        // avoid string split regex escape rule when using a string:
        // "."-->"\\."
        return columnPath.split("\\.");
    }

    private final String columnPath;
    private final AggregateFunction function;
    /**
     * Columns passed through, in order, ending with the final column; join aliases are not added.
     */
    private final List<Named> namedPath = new ArrayList<Named>();
    private Table factTable;
    private Column column;
    private String alias;

    public SimpleQueryColumnPath(Query query, String columnPath, AggregateFunction function) {
        this.columnPath = columnPath;
        this.function = function;

        String[] columnPathParts = splitColumnParts(columnPath);
        traversePartPath(query, columnPathParts);
    }

    /**
     * A join alias is tried only when more than one segment remains; a match recurses into the
     * joined query without that segment. With a single segment, or no matching alias, the whole
     * path is resolved against the query's own table.
     */
    private void traversePartPath(Query query, String[] columnPathParts) {
        boolean usedJoin = false;
        if(columnPathParts.length > 1) {
            String columnName = columnPathParts[0];
            List<Join> joins = query.getJoins();
            for(Join join : joins) {
                if(join.getAlias().equals(columnName)) {
                    usedJoin = true;
                    Query joinedQuery = join.getJoinedQuery();
                    String[] nextColumnNameParts = Arrays.copyOfRange(columnPathParts, 1, columnPathParts.length);
                    traversePartPath(joinedQuery, nextColumnNameParts);
                }
            }
        }

        if(!usedJoin) {
            traversePartPath(query.getTable(), columnPathParts);
        }
    }

    /**
     * Throws IllegalArgumentException if the first segment is not a column. For "customer.region",
     * customer must reference a dimension; it is recorded and "region" is resolved on that
     * dimension. The last segment sets factTable and column, so factTable is whatever owns the
     * final column, not always the query's table.
     */
    private void traversePartPath(Table table, String[] columnPathParts) {
        String columnName = columnPathParts[0];
        Column column = table.getColumnByName(columnName);
        if (column == null) {
            throw new IllegalArgumentException("Column named '" + columnName + "' not found on table '" 
                    + table.getName() + "'"); 
        }
        
        if (columnPathParts.length > 1) {
            if (column.getDimension() == null) {
                throw new IllegalArgumentException("Column reference '" + StringUtils.join(columnPathParts, ".") +
                        "' uses column '" + columnName + "' which does not reference a dimension"); 
            }
            namedPath.add(column);
            
            String[] nextColumnNameParts = Arrays.copyOfRange(columnPathParts, 1, columnPathParts.length);
            traversePartPath(column.getDimension(), nextColumnNameParts);
        }
        else {
            namedPath.add(column);
            this.factTable = table;
            this.column = column;
        }
    }

    public Table getFactTable() {
        return this.factTable;
    }

    public String getColumnPath() {
        return this.columnPath;
    }

    public Column getColumn() {
        return this.column;
    }

    public AggregateFunction getFunction() {
        return function;
    }
    
    public boolean hasFunction() {
        return (function != null);
    }

    /**
     * Returns a copy, so callers cannot change the recorded path.
     */
    public List<Named> getNamedPath() {
        return new ArrayList<Named>(namedPath);
    }

    @Override
    public String getAlias() {
        return this.alias;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if(obj != null && obj instanceof SimpleQueryColumnPath) {
            SimpleQueryColumnPath queryColumnPath = (SimpleQueryColumnPath) obj;
            // Two paths with the same string but different owning tables are not equal.
            boolean tableMatch = factTable.equals(queryColumnPath.getFactTable());
            boolean columnPathMatch = StringUtils.equals(getColumnPath(), 
                queryColumnPath.getColumnPath());
            result = tableMatch && columnPathMatch;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares, so equal paths give equal hash codes.
        return new HashCodeBuilder().append(factTable).append(getColumnPath()).toHashCode();
    }
}
