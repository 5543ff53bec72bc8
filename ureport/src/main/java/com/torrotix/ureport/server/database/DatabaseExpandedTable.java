/*
 * Flattens a table whose columns may point to dimensions into a single column list. Each column
 * that references a dimension is replaced by that dimension's columns under a dotted name,
 * recursively.
 */
package com.torrotix.ureport.server.database;

import com.torrotix.ureport.AbstractTable;
import com.torrotix.ureport.Column;
import com.torrotix.ureport.Columns;
import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.ExpandedTable;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.Table;

public class DatabaseExpandedTable extends AbstractTable implements ExpandedTable {

    private final String type;
    
    static DatabaseExpandedTable createDatabaseExpandedTable(final Table table, String id) {
        Columns columns = new Columns();
        
        addColumnsForExpansion(columns, table, null);
                
        DatabaseExpandedTable expandedTable = new DatabaseExpandedTable(id, table.getType(), table.getName(), table.getDisplayName(), table.getDescription(),
                columns);
        expandedTable.setDescription(table.getDescription());
        
        return expandedTable;
    }
    
    /**
     * For example, a column store that references a dimension with columns id and city adds
     * store.id and store.city; if city referenced another dimension, its columns would appear as
     * store.city.x and so on. The referencing column itself is never added. Copied columns keep
     * only the name, nullability, key flag and description.
     */
    private static void addColumnsForExpansion(Columns columns, Table table, String prefix) {
        for (final Column column : table.getColumns()) {
            String expandedName = column.getName();
            
            if (prefix != null) {
                expandedName = prefix + '.' + expandedName;
            }
            
            Dimension dimension = column.getDimension();
            
            if (dimension != null) {
                addColumnsForExpansion(columns, dimension, expandedName);
            }
            else {
                DatabaseColumn expandedColumn = new DatabaseColumn(expandedName, column.isNullable(), column.isPrimaryKey(), dimension);
                expandedColumn.setDescription(column.getDescription());
                columns.add(expandedColumn);   
            }
        }
    }

    protected DatabaseExpandedTable(String id, String type, String name, String displayName, String description,
            Columns columns) {
        super(id, name, columns);
        this.type = type;
        super.setDescription(description);
        super.setDisplayName(displayName);
    }

    /**
     * Has no ID column and rejects createQuery; getExpanded returns the table itself.
     */
    public Column getIdColumn() {
        return null;
    }

    public String getType() {
        return this.type;
    }
    
    public Query createQuery() {
        throw new UnsupportedOperationException("Query not supported on " + getClass().getSimpleName());
    }
    
    public ExpandedTable getExpanded() {
        return this;
    }
}
