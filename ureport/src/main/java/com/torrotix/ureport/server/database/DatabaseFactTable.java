/*
 * Represents a fact table kept in the database: it holds its columns plus a separate ID column,
 * hands fact creation to a DatabaseFactCreator, and builds queries on its data source. getRelated
 * finds other fact tables that reach the same dimension, matched by dimension name at any nesting
 * depth. The data source and the fact creator are set after construction through the protected
 * setters, and they must be in place before createQuery, createFact or createFacts is used.
 */
package com.torrotix.ureport.server.database;

import com.torrotix.ureport.AbstractTable;
import com.torrotix.ureport.Column;
import com.torrotix.ureport.Columns;
import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.ExpandedTable;
import com.torrotix.ureport.Fact;
import com.torrotix.ureport.FactTable;
import com.torrotix.ureport.FactTableFactory;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.RelatedFactTable;
import com.torrotix.ureport.Table;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.Values;
import com.torrotix.ureport.ValuesList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.ObjectUtils;

public class DatabaseFactTable extends AbstractTable implements FactTable {

    private final DatabaseColumn idColumn;
    private DataSource dataSource;
    private DatabaseFactCreator factCreator;

    /**
     * Every column must be a DatabaseColumn, because each one is cast and pointed back at this
     * table. The ID column is kept apart from the passed columns, which is why containsColumn
     * checks it first.
     */
    DatabaseFactTable(String id, String name, Columns columns) {
        super(id, name, columns);
        
        for (Column column : columns) {
            DatabaseColumn databaseColumn = (DatabaseColumn) column;
            databaseColumn.setTable(this);
        }
        
        this.idColumn = new DatabaseColumn("ID", false, false, null);
        this.idColumn.setTable(this);
    }

    public Column getIdColumn() {
        return this.idColumn;
    }
    
    public boolean containsColumn(Column column) {
        return this.idColumn.equals(column) || super.containsColumn(column);
    }

    public Fact createFact(Values values) {
        return this.factCreator.createFact(this, values);
    }
    
    public List<Fact> createFacts(ValuesList values) {
        return this.factCreator.createFacts(this, values);
    }

    public Query createQuery() {
        return new DatabaseQuery(this, this.dataSource, UReportConfiguration.getInstance()
                .getDatabaseType());
    }

    protected void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
    
    protected void setFactCreator(DatabaseFactCreator factCreator) {
        this.factCreator = factCreator;
    }
    
    @Override
    public ExpandedTable getExpanded() {
        return DatabaseExpandedTable.createDatabaseExpandedTable(this, getId());
    }
    
    /**
     * For example, suppose this table has a column store referencing a Store dimension, and
     * Store's column region references Region. The map then holds Store to [store] and Region to
     * [store.region]. Another table whose column location references Store yields one entry
     * pairing store with location, plus one pairing store.region with location.region. A table
     * sharing this table's name is skipped.
     */
    @Override
    public List<RelatedFactTable> getRelated() {
        List<RelatedFactTable> relatedFactTables = new ArrayList<RelatedFactTable>();
        
        Map<String, List<String>> dimensionToColumnPathsMap = new HashMap<String, List<String>>();
        
        collectDimensions(dimensionToColumnPathsMap, null, this);
        
        ExpandedTable thisExpanded = getExpanded();
        
        FactTableFactory factTableFactory = UReportConfiguration.getInstance().getFactTableFactory();
        
        for (FactTable factTable : factTableFactory.getFactTables()) {
            if (! ObjectUtils.equals(getName(), factTable.getName())) {
                collectRelatedFactTables(relatedFactTables, dimensionToColumnPathsMap,
                    thisExpanded, factTable, null, factTable);
            }
        }
        
        return relatedFactTables;
    }
    
    /**
     * Records each path from this table to every dimension it reaches; a dimension reached through
     * two columns gets two paths.
     */
    private void collectDimensions(Map<String, List<String>> dimensionToColumnPathsMap, String prefix, Table table) {
        for (Column column : table.getColumns()) {
            Dimension dimension = column.getDimension();
            
            if (dimension != null) {
                List<String> dimensionColumnPaths = dimensionToColumnPathsMap.get(dimension.getName());
                
                if (dimensionColumnPaths == null) {
                    dimensionColumnPaths = new ArrayList<String>();
                    dimensionToColumnPathsMap.put(dimension.getName(), dimensionColumnPaths);
                }
                
                String columnPath = prefix == null ? column.getName() : prefix + "." + column.getName();
                
                dimensionColumnPaths.add(columnPath);
                
                collectDimensions(dimensionToColumnPathsMap, columnPath, dimension);
            }
        }
    }
    
    /**
     * Each matching dimension column yields one entry per path recorded for this table. The walk
     * still goes down into the dimension whether or not it matched.
     */
    private void collectRelatedFactTables(List<RelatedFactTable> relatedFactTables, Map<String, List<String>> dimensionToColumnPathsMap, ExpandedTable thisExpanded,
            FactTable factTable, String prefix, Table table) {
        for (Column column : table.getColumns()) {
            Dimension dimension = column.getDimension();
            
            if (dimension != null) {
                List<String> thisColumnPaths = dimensionToColumnPathsMap.get(dimension.getName());
                String columnPath = prefix == null ? column.getName() : prefix + "." + column.getName();
                
                if (thisColumnPaths != null) {
                    for (String thisColumnPath : thisColumnPaths) {
                        RelatedFactTable relatedFactTable = new RelatedFactTable(thisColumnPath, factTable,
                                columnPath);
                        
                        relatedFactTables.add(relatedFactTable);
                    }
                }
                
                collectRelatedFactTables(relatedFactTables, dimensionToColumnPathsMap, thisExpanded, factTable,
                        columnPath, dimension);
            }
        }
    }
}
