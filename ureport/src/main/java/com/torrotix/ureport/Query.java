/*
 * Abstract base for a report query against one table, whose subclass supplies run to execute it.
 * Callers add output columns (optionally aggregated), criteria, joins to other queries, dimension
 * columns, ordering and pagination. QueryColumnPathFactory turns column text into simple or
 * concatenated path objects, and an equal path is stored only once. Grouping is detected from
 * aggregate functions here and in joined queries, recursively, and parameter binding walks the
 * criteria and then the joined queries in the same way. List getters return new lists, so callers
 * cannot change the internal state through them.
 */
package com.torrotix.ureport;

import com.torrotix.ureport.criteria.Criteria;
import com.torrotix.ureport.scripting.ScriptResolver;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.JoinType;

import org.apache.commons.lang.ObjectUtils;

public abstract class Query {    
    private final Table table;
    private final List<QueryColumnPath> queryColumns = new ArrayList<QueryColumnPath>();
    private final List<QueryDimension> queryDimensionList = new ArrayList<QueryDimension>();
    private final List<Criteria> criteriaList = new ArrayList<Criteria>();
    private final List<Join> joinList = new ArrayList<Join>();
    private final List<OrderBy> orderByList = new ArrayList<OrderBy>();
    private Integer pageNumber;
    private Integer pageSize;
    
    
    protected Query(Table table) {
        this.table = table;
    }
    
    
    public Table getTable() {
        return table;
    }


    public List<QueryColumnPath> getQueryColumns() {
        return new ArrayList<QueryColumnPath>(queryColumns);
    }
    
    
    public QueryColumnPath addQueryColumn(String columnPath) {
        return addQueryColumn(columnPath, null);
    }
    
    
    /**
     * When an equal path already exists, the stored instance is returned in place of the new one,
     * so an alias set earlier is kept. For example, adding "amount" twice keeps one entry and
     * returns the first object both times.
     */
    public QueryColumnPath addQueryColumn(String columnPath, AggregateFunction function) {
        QueryColumnPath queryColumnPath = new QueryColumnPathFactory()
                .createQueryColumnPathWithFunction(this, columnPath, function);
        if (!queryColumns.contains(queryColumnPath)) {
            queryColumns.add(queryColumnPath);
        }
        else {
            queryColumnPath = queryColumns.get(queryColumns.indexOf(queryColumnPath));
        }
        return queryColumnPath;
    }
    
    
    /**
     * True only when no explicit columns were added and nothing aggregates, including joined
     * queries.
     */
    public boolean isQueryingAllColumns() {
        return queryColumns.isEmpty() && !isGrouping();
    }


    public List<Criteria> getCriteria() {
        return new ArrayList<Criteria>(criteriaList);
    }
    
    
    public Query addCriteria(Criteria criteria) {
        criteriaList.add(criteria);
        return this;
    }
    
    
    public List<Join> getJoins() {
        return new ArrayList<Join>(joinList);
    }
    
    
    public Join join(String joinAlias, Column column, Query joinQuery, 
            Column joinQueryColumn) {
        // Defaults to an inner join.
        return join(joinAlias, column, joinQuery, joinQueryColumn, JoinType.INNER);
    }
    
    
    public Join join(String joinAlias, Column column, Query joinQuery, 
            Column joinQueryColumn, JoinType joinType) {
        // Aliases are compared with null-safe equality, so a second join with a null alias also
        // clashes.
        for (Join existingJoin : joinList) {
            if (ObjectUtils.equals(joinAlias, existingJoin.getAlias())) {
                throw new IllegalArgumentException("Join with alias '" +
                        joinAlias + "' already exists");
            }
        }
        
        // The Join constructor validates both columns and throws before anything is added to the
        // list.
        Join join = new Join(joinAlias, this, column, joinQuery, 
                joinQueryColumn, joinType);
        joinList.add(join);
        return join;
    }
    
    
    public List<OrderBy> getOrdering() {
        return new ArrayList<OrderBy>(orderByList);
    }
    
    
    public Query orderBy(String columnPath, OrderDirection direction) {
        // Unlike addQueryColumn, this parses a function prefix out of the text, so "MAX(date)"
        // orders by date with MAX. Entries are not deduplicated and are kept in call order.
        QueryColumnPath queryColumnPath = new QueryColumnPathFactory()
            .createQueryColumnPath(this, columnPath);
        if (direction == null) {
            direction = OrderDirection.ASC;
        }
        OrderBy orderBy = new OrderBy(queryColumnPath, direction);
        orderByList.add(orderBy);
        return this;
    }
    
    
    public abstract QueryResultList run();
    
    
    /**
     * True if any own column has a function; otherwise, true if any joined query groups, checked
     * recursively through its own joins.
     */
    public boolean isGrouping() {
        boolean result = false;
        
        for (QueryColumnPath queryColumn : queryColumns) {
            if (queryColumn.hasFunction()) {
                result = true;
                break;
            }
        }
        
        if (!result) {
            for (Join join : joinList) {
                if (join.getJoinedQuery().isGrouping()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }
    
    
    /**
     * Get a list of all columns that are not aggregated by a function (that is, 
     * the columns in the group function).
     */
    public List<QueryColumnPath> getGroupingColumns() {
        return getGroupColumns(false);
    }
    
    
    /**
     * Get a list of all columns that are aggregated by a function.
     */
    public List<QueryColumnPath> getFunctionColumns() {
        return getGroupColumns(true);
    }
    
    
    /**
     * Keeps columns whose hasFunction matches withFunction, and always keeps DISTINCT columns. For
     * example, with a, SUM(b) and DISTINCT(c), the grouping list is a and DISTINCT(c), and the
     * function list is SUM(b) and DISTINCT(c).
     */
    private List<QueryColumnPath> getGroupColumns(boolean withFunction) {
        List<QueryColumnPath> result = new ArrayList<QueryColumnPath>();
        for (QueryColumnPath column : queryColumns) {
            if (column.hasFunction() != withFunction &&
                    AggregateFunction.DISTINCT != column.getFunction()) {
                continue;
            }
            result.add(column);
        }
        return result;
    }
    
    
    /**
     * The column must belong to this query's table and link to a dimension; repeated additions of
     * the same column are not checked.
     */
    public void addDimension(Column column, String alias) {
        if (!table.containsColumn(column)) {
            throw new IllegalArgumentException("Column '" + column.getName() + 
                    "' is not in table '" + table.getName() + "'.");
        }
        if (column.getDimension() == null) {
            throw new IllegalArgumentException("Column '" + column.getName() + 
                    "' on table '" + table.getName() + "' is not a dimension.");
        }
        queryDimensionList.add(new QueryDimension(column, alias));
    }
    
    
    public List<QueryDimension> getQueryDimensions() {
        return new ArrayList<QueryDimension>(queryDimensionList);
    }
    
    
    /**
     * Both values must be at least 1, and pages are numbered from 1.
     */
    public void setPagination(int pageSize, int pageNumber) {
        if (pageSize <= 0) {
            throw new IllegalArgumentException("Page size must be greater than 0");
        }
        if (pageNumber <= 0) {
            throw new IllegalArgumentException("Page number must be non-negative");
        }
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
    }


    public boolean isPaging() {
        return pageSize != null;
    }
    
    
    public int getPageNumber() {
        // Reports page 1 when pagination was never set.
        return pageNumber == null ? 1 : pageNumber;
    }


    public int getPageSize() {
        // Returns -1 when no page size has been set.
        return pageSize == null ? -1 : pageSize;
    }


    /**
     * Parameters are bound under "params" before criteria are assigned, so scripts evaluated
     * during assignment can read them. Joined queries then bind the same object again and update
     * their own criteria.
     */
    public void updateCriteriaWithParameters(ReportParameters parameters, 
            ScriptResolver scriptResolver) {
        // Bind the current parameters for use by scripts.
        scriptResolver.bind("params", parameters);
        
        for (Criteria criteria : getCriteria()) {
            criteria.assignParameterizedValue(parameters, scriptResolver);
        }
        for (Join join : getJoins()) {
            join.getJoinedQuery().updateCriteriaWithParameters(parameters, scriptResolver);
        }
    }
}
