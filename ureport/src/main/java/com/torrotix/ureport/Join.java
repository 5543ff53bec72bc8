/*
 * Describes a join under an alias from one query to another, with a JPA join type and an ordered
 * list of column pairs matched between the two queries' tables. The constructor adds the first
 * pair through on, and further pairs can be chained with on. Instances are created by Query.join,
 * which also rejects duplicate aliases.
 */
package com.torrotix.ureport;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.JoinType;

public class Join {
    private final String alias;
    private final Query query;
    private final Query joinedQuery;
    private final JoinType joinType;
    private final List<ColumnPair> columnPairList;
   
    
    Join(String alias, Query query, Column column, Query joinedQuery, 
            Column joinedQueryColumn, JoinType joinType) {
        // Fields are assigned before the call to on below, because on reads both queries and
        // appends to this list.
        this.columnPairList = new ArrayList<ColumnPair>();
        this.alias = alias;
        this.query = query;
        this.joinedQuery = joinedQuery;
        this.joinType = joinType;
        on(column, joinedQueryColumn);
    }
    
    
    public String getAlias() {
        return alias;
    }
    
    
    public Query getQuery() {
        return query;
    }
    
    
    public Query getJoinedQuery() {
        return joinedQuery;
    }
    
    
    public JoinType getJoinType() {
        return joinType;
    }


    public List<ColumnPair> getJoinColumnPairs() {
        return new ArrayList<ColumnPair>(columnPairList);
    }
    
    
    /**
     * Each column must belong to the table of its own side, or an IllegalArgumentException names
     * the column and table. The pair is appended only after both checks pass, and this join is
     * returned so calls can be chained.
     */
    public Join on(Column queryColumn, Column joinedQueryColumn) {
        Table query1Table = query.getTable();
        if (!query1Table.containsColumn(queryColumn)) {
            throw new IllegalArgumentException("Column '" + queryColumn.getName() + 
                    "' is not in table '" + query1Table.getName() + "'.");
        }
        Table query2Table = joinedQuery.getTable();
        if (!query2Table.containsColumn(joinedQueryColumn)) {
            throw new IllegalArgumentException("Column '" + joinedQueryColumn.getName() + 
                    "' is not in table '" + query2Table.getName() + "'.");
        }
        
        columnPairList.add(new ColumnPair(queryColumn, joinedQueryColumn));
        
        return this;
    }
}
