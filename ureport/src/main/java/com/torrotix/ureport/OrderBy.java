/*
 * Pairs a query column path with a sort direction; Query.orderBy creates it and substitutes
 * ascending when no direction is given.
 */
package com.torrotix.ureport;

public class OrderBy {    
    private final QueryColumnPath queryColumnPath;
    private final OrderDirection direction;
    
    
    OrderBy(QueryColumnPath queryColumnPath, OrderDirection direction) {
        this.queryColumnPath = queryColumnPath;
        this.direction = direction;
    }
    
    
    public QueryColumnPath getQueryColumnPath() {
        return queryColumnPath;
    }
    
    
    public OrderDirection getDirection() {
        return direction;
    }
}
