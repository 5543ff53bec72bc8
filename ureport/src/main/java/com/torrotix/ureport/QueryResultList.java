/*
 * The rows of a query result, plus their columns and paging metadata (current page, page size and
 * total row count) set by whoever fills the list.
 */
package com.torrotix.ureport;

import java.util.ArrayList;
import java.util.List;

public class QueryResultList
extends ArrayList<QueryResult> {
    private static final long serialVersionUID = 1L;

    private final List<QueryResultColumn> columns;
    
    private int page;
    
    
    public QueryResultList() {
        super();
        this.columns = new ArrayList<QueryResultColumn>();
    }
    
    
    public void addColumn(QueryResultColumn column) {
        this.columns.add(column);
    }
    
    
    public List<QueryResultColumn> getColumns() {
        return new ArrayList<QueryResultColumn>(columns);
    }
    
    
    /**
     * Searches the columns in order and returns the first one whose name exactly equals the
     * argument, or null if none matches.
     */
    public QueryResultColumn getColumn(String name) {
        QueryResultColumn matchingColumn = null;
        for (QueryResultColumn column : getColumns()) {
            if (column.getName().equals(name)) {
                matchingColumn = column;
                break;
            }
        }
        
        return matchingColumn;
    }
    
    private int totalSize;
    private int pageSize;
    
    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }
    
    public int getTotalSize() {
        return this.totalSize;
    }
    
    public int getPageSize() {
        return this.pageSize;
    }
    
    public void setPageSize(int pageSize) {
    	this.pageSize = pageSize;
    }
    
    /**
     * Rounds total rows divided by page size upward, so 45 rows with a page size of 20 gives 3
     * pages. A page size of zero or less, including the unset default, gives 1.
     */
    public int getTotalPages() {
        return this.pageSize > 0 ? (int) Math.ceil((double) this.totalSize / this.pageSize) : 1;
    }

	public int getPage() {
		return this.page;
	}
	
	public void setPage(int page) {
		this.page = page;
	}
}
