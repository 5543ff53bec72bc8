/*
 * Mutable scratch state used while a query's SQL is assembled: a text buffer, a stack of path
 * segments, a stack of join types, and a map that gives each path a short alias. Segments pushed
 * in order form the dotted path, which is then used as the key for aliases. The join-type stack
 * starts with INNER, so getJoinType works before anything is pushed. Table and column aliases
 * share one map, so each path maps to one alias whichever getter is called first.
 */
package com.torrotix.ureport.server.database;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.persistence.criteria.JoinType;

/**
 * Holds current state of building a database query.
 */
class DatabaseQueryState {
    StringBuilder sql = new StringBuilder();
    
    private Map<String, String> pathToAliasMap = new HashMap<String, String>();
    private Stack<String> pathSegmentStack = new Stack<String>();
    private Stack<JoinType> joinTypeStack = new Stack<JoinType>();
    private int tableAliasCounter;
    private int columnAliasCounter;
    
    DatabaseQueryState() {
        // The base INNER entry lets getJoinType peek without an empty-stack error; popping it
        // leaves the stack empty.
        joinTypeStack.push(JoinType.INNER);
    }
        
    void pushPathSegment(String segment) {
        pathSegmentStack.push(segment);
    }
    
    String popPathSegment() {
        return pathSegmentStack.pop();
    }
    
    String getCurrentPathSegment() {
        StringBuilder sb = new StringBuilder();
        
        // Stack iterates from bottom to top, so segments join in push order: pushing "order" then
        // "customer" gives "order.customer".
        for (String segment : pathSegmentStack) {
            if (sb.length() > 0) {
                sb.append(".");
            }
            
            sb.append(segment);
        }
        
        return sb.toString();
    }
    
    void pushJoinType(JoinType joinType) {
        joinTypeStack.push(joinType);
    }
    
    JoinType popJoinType() {
        return joinTypeStack.pop();
    }
    
    JoinType getJoinType() {
        return joinTypeStack.peek();
    }
    
    String getTableAlias(String path) {
        String alias = pathToAliasMap.get(path);
        if (alias == null) {
            // The counter only grows, so the first new paths get T_0, T_1 and so on, and a
            // repeated path reuses its alias.
            alias = "T_" + tableAliasCounter++;
            pathToAliasMap.put(path, alias);
        }
        return alias;
    }
    
    String getColumnAlias(String path) {
        String alias = pathToAliasMap.get(path);
        if (alias == null) {
            // The column counter is separate from the table counter, but the map is shared: a path
            // already aliased as T_0 returns T_0 here as well.
            alias = "C_" + columnAliasCounter++;
            pathToAliasMap.put(path, alias);
        }
        return alias;
    }
    
    /**
     * Returns the SQL built so far and starts a fresh buffer, so the next fragment is built from
     * empty.
     */
    public String truncateSQL() {
        String s = sql.toString();
        sql = new StringBuilder();
        return s;
    }
}
