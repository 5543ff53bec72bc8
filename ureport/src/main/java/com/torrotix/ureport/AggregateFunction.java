/*
 * Lists the aggregate functions a query column can carry, and recognises one from the prefix of a
 * column path such as "SUM(amount)".
 */
package com.torrotix.ureport;

public enum AggregateFunction {
    AVG, COUNT, COUNT_DISTINCT, DISTINCT, MAX, MIN, SUM;
    
    /**
     * Matches a constant's exact upper-case name followed by "(", so "sum(x)" or a bare "amount"
     * yields null. "COUNT_DISTINCT(x)" is not caught by the earlier COUNT test because it does not
     * start with "COUNT(". A null path throws NullPointerException.
     */
    public static AggregateFunction getAggregateFunctionOfQueryColumnPath(
            String queryColumnPath) {
        AggregateFunction function;
        if (queryColumnPath.startsWith(AVG.name() + "(")) {
            function = AVG;
        }
        else if (queryColumnPath.startsWith(COUNT.name() + "(")) {
            function = COUNT;
        }
        else if (queryColumnPath.startsWith(COUNT_DISTINCT.name() + "(")) {
            function = COUNT_DISTINCT;
        }
        else if (queryColumnPath.startsWith(DISTINCT.name() + "(")) {
            function = DISTINCT;
        }
        else if (queryColumnPath.startsWith(MAX.name() + "(")) {
            function = MAX;
        }
        else if (queryColumnPath.startsWith(MIN.name() + "(")) {
            function = MIN;
        }
        else if (queryColumnPath.startsWith(SUM.name() + "(")) {
            function = SUM;
        }
        else {
            function = null;
        }
        return function;
    }
}
