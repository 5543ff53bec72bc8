/*
 * Builds query column path objects, choosing a concatenated path when the text contains "+"
 * separators and a simple path otherwise.
 */
package com.torrotix.ureport;

/**
 * A factory to create instances that implement QueryColumnPath.
 */
public class QueryColumnPathFactory {
    
    /**
     * Strips a recognised function prefix and keeps the text between the first "(" and the last
     * ")". For example, "SUM(a + b)" becomes "a + b" with SUM and then a concatenated path. Text
     * with an unrecognised prefix is left whole.
     */
    public QueryColumnPath createQueryColumnPath(Query query, String columnPath) {
        AggregateFunction function = 
                AggregateFunction.getAggregateFunctionOfQueryColumnPath(columnPath);
        if (function != null) {
            columnPath = columnPath.substring(columnPath.indexOf("(") + 1, 
                    columnPath.lastIndexOf(")"));
        }
        return createQueryColumnPathWithFunction(query, columnPath, function);
    }


    public QueryColumnPath createQueryColumnPathWithFunction(Query query,
            String columnPath, AggregateFunction function) {
        // A null columnPath throws here, because the split returns null.
        if (ConcatenatedQueryColumnPath.splitColumnConcatenation(columnPath).length > 1) {
            return new ConcatenatedQueryColumnPath(query, columnPath, function);
        }
        else {
            return new SimpleQueryColumnPath(query, columnPath, function);
        }
    }
    
}
