/*
 * Holds an immutable description of a join from one table to another over a column, together with
 * a path segment for each side. equals and hashCode use only the two tables and the column, so
 * joins that differ only in their path segments count as equal.
 */
package com.torrotix.ureport.server.database;

import com.torrotix.ureport.Column;
import com.torrotix.ureport.Table;

/**
 * Join between two tables over a column.
 */
class TableJoin {
	private final Table from;
	private final Table to;
	private final Column column;
	private final String fromPathSegment;
	private final String toPathSegment;
	
	TableJoin(Table from, Table to, Column column, String fromPathSegment, String toPathSegment) {
		this.from = from;
		this.to = to;
		this.column = column;
		this.fromPathSegment = fromPathSegment;
		this.toPathSegment = toPathSegment;
	}
	
	Table getFromTable() {
		return from;
	}

	Table getToTable() {
		return to;
	}

	Column getColumn() {
		return column;
	}
	
	String getFromPathSegment() {
		return fromPathSegment;
	}

	String getToPathSegment() {
		return toPathSegment;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TableJoin)) {
			return false;
		}
		TableJoin join = (TableJoin) obj;
		return from.equals(join.getFromTable())
			&& to.equals(join.getToTable())
			&& column.equals(join.getColumn());
	}
	
	@Override
	public int hashCode() {
	    // Built from the same three fields that equals compares, so equal joins always get equal
	    // hash codes. The class hash is a constant term.
	    return 31 * getClass().hashCode()
	    	+ getFromTable().hashCode()
	    	+ getToTable().hashCode()
	    	+ getColumn().hashCode();
	}
	
	@Override
	public String toString() {
		// Produces multi-line text naming the tables and the column. The path segments are left
		// out.
		return new StringBuilder()
			.append("From: ").append(from.getName()).append("\n")
			.append("To: ").append(to.getName()).append("\n")
			.append("Column: ").append(column.getName()).append("\n").toString();
	}
}
