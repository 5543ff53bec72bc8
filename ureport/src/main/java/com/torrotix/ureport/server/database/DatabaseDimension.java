/*
 * Database-backed dimension that hands querying, population and expansion to other classes. The
 * constructor attaches every supplied column, plus a separate ID column, to this dimension. The
 * data source and dimension creator arrive later through setters. createQuery and
 * populateDimensions use those two fields, so the setters must be called before them.
 */
package com.torrotix.ureport.server.database;

import com.torrotix.ureport.AbstractDimension;
import com.torrotix.ureport.Column;
import com.torrotix.ureport.Columns;
import com.torrotix.ureport.ExpandedTable;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.ValuesList;

import javax.sql.DataSource;

public class DatabaseDimension extends AbstractDimension {

    private final DatabaseColumn idColumn;
    private DataSource dataSource;
    private DatabaseDimensionCreator dimensionCreator;

    DatabaseDimension(String id, String name, Columns columns, boolean mutable) {
        super(id, name, columns, mutable);

        for (Column column : columns) {
            // The cast means each supplied column must be a DatabaseColumn, or construction fails
            // with a ClassCastException.
            DatabaseColumn databaseColumn = (DatabaseColumn) column;
            databaseColumn.setTable(this);
        }

        // The ID column lives outside the supplied Columns; it is non-nullable, not flagged as
        // primary key, and has no dimension.
        idColumn = new DatabaseColumn("ID", false, false, null);
        idColumn.setTable(this);
    }

    @Override
    public Column getIdColumn() {
        return idColumn;
    }

    @Override
    public boolean containsColumn(Column column) {
        // The ID column is checked on its own because the parent's column set does not hold it.
        return idColumn.equals(column) || super.containsColumn(column);
    }

    @Override
    public void populateDimensions(ValuesList values) {
        dimensionCreator.createDimensions(this, values);
    }

    @Override
    public Query createQuery() {
        // The database type is read from global configuration, not stored on this object.
        return new DatabaseQuery(this, dataSource, UReportConfiguration.getInstance().getDatabaseType());
    }

    protected void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    protected void setDimensionCreator(DatabaseDimensionCreator dimensionCreator) {
        this.dimensionCreator = dimensionCreator;
    }

    @Override
    public ExpandedTable getExpanded() {
        return DatabaseExpandedTable.createDatabaseExpandedTable(this, getId());
    }
}
