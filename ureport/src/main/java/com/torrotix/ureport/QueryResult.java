/*
 * One result row, mapping result columns to their values; a column that was never set reads as
 * null.
 */
package com.torrotix.ureport;

import java.util.HashMap;
import java.util.Map;

public class QueryResult {
    
    private final Map<QueryResultColumn, Object> valueMap;
    
    
    public QueryResult() {
        valueMap = new HashMap<QueryResultColumn, Object>();
    }
    
    
    public void setValue(QueryResultColumn queryColumn, Object value) {
        valueMap.put(queryColumn, value);
    }
    
    
    public Object getValue(QueryResultColumn queryColumn) {
        return valueMap.get(queryColumn);
    }
}
