/*
 * Stores fact-table definitions as rows in REP_FACT_TABLE and REP_FACT_TABLE_COLUMN, creates the
 * physical tables, and rebuilds DatabaseFactTable objects from the stored rows. Lookups by name
 * and listing all tables both go through restoreFactTable, which opens its own query per table to
 * load the columns and resolves each column's dimension by name through the DimensionFactory.
 * createFactTable first validates the schema, and that check itself queries for a table with the
 * same name. It then runs the generated CREATE TABLE and foreign-key statements and the metadata
 * inserts on one connection with auto-commit off, committing once at the end. Every table returned
 * is given the same DataSource and DatabaseFactCreator this factory holds.
 */
package com.torrotix.ureport.server.database;

import com.google.inject.Inject;
import com.torrotix.ureport.ColumnSchema;
import com.torrotix.ureport.Columns;
import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.DimensionFactory;
import com.torrotix.ureport.FactTable;
import com.torrotix.ureport.FactTableFactory;
import com.torrotix.ureport.TableSchema;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DatabaseFactTableFactory extends AbstractDatabaseTableFactory implements FactTableFactory {
    private static final Logger log = Logger.getLogger(DatabaseFactTableFactory.class);
    
    private final DataSource dataSource;
    private final DimensionFactory dimensionFactory;
    private final DatabaseFactCreator factCreator;
    
    /**
     * Guice supplies all four collaborators; dbType is only handed to the superclass constructor,
     * not kept here.
     */
    @Inject
    public DatabaseFactTableFactory(DataSource dataSource, DimensionFactory dimensionFactory,
            DatabaseFactCreator factCreator, DatabaseType dbType) {
        super(dbType);
        this.dataSource = dataSource;
        this.dimensionFactory = dimensionFactory;
        this.factCreator = factCreator;
    }
    
    @Override
    public FactTable getFactTable(String name) {
        // Stays null when no row matches, so an unknown name returns null instead of throwing;
        // validateSchema relies on this to detect a free name.
        DatabaseFactTable factTable = null;
        
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        
        try {
            connection = dataSource.getConnection();
            statement = connection.prepareStatement("SELECT * "
                    + "FROM REP_FACT_TABLE "
                    + "WHERE NAME = ?");
            statement.setString(1, name);
            
            resultSet = statement.executeQuery();
            // Only the first matching row is read.
            if (resultSet.next()) {
                factTable = restoreFactTable(resultSet);
            }
        }
        catch (SQLException e) {
            // SQL failures are wrapped in an unchecked exception that carries the looked-up name.
            throw new RuntimeException("Error querying table by name '" + name + "'", e);
        }
        finally {
            // In finally, so the connection, statement and result set reach closeQueryResources
            // whether the query succeeded or threw.
            closeQueryResources(connection, statement, resultSet);
        }
        
        return factTable;
    }
    
    @Override
    public List<FactTable> getFactTables() {
        // Returned as an empty list, not null, when REP_FACT_TABLE has no rows.
        List<FactTable> factTables = new ArrayList<FactTable>();
        
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        
        try {
            connection = dataSource.getConnection();
            statement = connection.prepareStatement("SELECT * "
                    + "FROM REP_FACT_TABLE "
                    + "ORDER BY NAME ASC");
            
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                DatabaseFactTable factTable = restoreFactTable(resultSet);
                
                factTables.add(factTable);
            }
        }
        catch (SQLException e) {
            throw new RuntimeException("Error querying tables", e);
        }
        finally {
            closeQueryResources(connection, statement, resultSet);
        }
        
        return factTables;
    }
    
    @Override
    public FactTable createFactTable(TableSchema schema) {
        // Runs before any id or SQL is produced, so an invalid schema throws
        // IllegalArgumentException without touching the connection used below.
        validateSchema(schema);
        
        // One random id keys both the REP_FACT_TABLE row and every REP_FACT_TABLE_COLUMN row
        // written below.
        String id = UUID.randomUUID().toString();
        Columns columns = createColumns(schema);
        
        // All SQL text is generated before a connection is opened.
        String createTableSQL = getCreateTableSQL(schema, false);
        List<String> createForeignKeysSQLStatements = getForeignKeysSQL(schema);
        
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = dataSource.getConnection();
            // With auto-commit off, the DDL, the table row and the column rows are committed
            // together by the single commit at the end, and a SQLException leads to rollback.
            connection.setAutoCommit(false);
            
            // Fact table
            log.info("Creating FactTable table:\n" + createTableSQL);
            // The table is created before the foreign-key statements, which refer to it.
            statement = connection.prepareStatement(createTableSQL);
            statement.executeUpdate();
            // Each statement is closed before the variable is reused, because only the last one
            // assigned reaches the finally block.
            statement.close();
            
            // Foreign keys
            for (String createForeignKeysSQL : createForeignKeysSQLStatements) {
                log.info("Creating FactTable foreign keys:\n" + createForeignKeysSQL);
                statement = connection.prepareStatement(createForeignKeysSQL);
                statement.executeUpdate();
                statement.close();
            }
            
            // Table
            statement = connection.prepareStatement("INSERT INTO REP_FACT_TABLE"
                    + " (ID, NAME, DISPLAY_NAME, DESCRIPTION)"
                    + " VALUES (?, ?, ?, ?)");
            statement.setString(1, id);
            statement.setString(2, schema.getName());
            statement.setString(3, schema.getDisplayName());
            statement.setString(4, schema.getDescription());
            statement.executeUpdate();
            statement.close();
            
            // Columns
            statement = connection.prepareStatement("INSERT INTO REP_FACT_TABLE_COLUMN"
                    + " (FACT_TABLE_ID, NAME, DISPLAY_NAME, DESCRIPTION, NULLABLE, DIMENSION_ID)"
                    + " VALUES (?, ?, ?, ?, ?, ?)");
            // A single prepared insert is reused for each column; clearParameters resets the bound
            // values between rows.
            for (ColumnSchema columnSchema : schema.getColumns()) {
                statement.setString(1, id);
                statement.setString(2, columnSchema.getName());
                statement.setString(3, columnSchema.getDisplayName());
                statement.setString(4, columnSchema.getDescription());
                // The boolean is stored as 1 or 0; getFactTableColumns reads any nonzero value
                // back as nullable.
                statement.setInt(5, columnSchema.isNullable() ? 1 : 0);
                
                // The cast requires each column's dimension to be a DatabaseDimension or null; a
                // null dimension stores a null DIMENSION_ID.
                DatabaseDimension dimension = (DatabaseDimension)columnSchema.getDimension();
                statement.setString(6, dimension == null ? null : dimension.getId());
                
                statement.executeUpdate();
                statement.clearParameters();
            }
            
            connection.commit();
        }
        catch (SQLException e) {
            rollback(connection);
            
            throw new RuntimeException("Error creating fact table", e);
        }
        finally {
            // No result set exists on this path, so null is passed.
            closeQueryResources(connection, statement, null);
        }
        
        // Built from the in-memory schema and generated id instead of being reloaded from the
        // database.
        DatabaseFactTable factTable = new DatabaseFactTable(id, schema.getName(), columns);
        factTable.setDisplayName(schema.getDisplayName());
        factTable.setDescription(schema.getDescription());
        factTable.setDataSource(dataSource);
        factTable.setFactCreator(factCreator);
        
        return factTable;
    }
    
    /*package*/ void validateSchema(TableSchema schema) {
        if (schema == null) {
            throw new IllegalArgumentException("Schema is required");
        }
        
        if (StringUtils.isEmpty(schema.getName())) {
            throw new IllegalArgumentException("Table name is required");
        }
        
        if (ReservedWords.isReserved(schema.getName())) {
            throw new IllegalArgumentException("Table name '" + schema.getName() +
                    "' is not allowed because it is reserved.");
        }
        
        for (ColumnSchema columnSchema : schema.getColumns()) {
            if (columnSchema.isPrimaryKey()) {
                throw new IllegalArgumentException("Primary key columns not allowed in table");
            }
        }
        
        FactTable existingFactTable = getFactTable(schema.getName());
        if (existingFactTable != null) {
            throw new IllegalArgumentException("Table with name '" + schema.getName() + "' already exists");
        }
    }
    
    /**
     * Reads the result set's current row only; the caller advances the cursor.
     */
    private DatabaseFactTable restoreFactTable(ResultSet resultSet) throws SQLException {
        String id = resultSet.getString("ID");
        String actualName = resultSet.getString("NAME");
        String displayName = resultSet.getString("DISPLAY_NAME");
        String description = resultSet.getString("DESCRIPTION");
        
        // The columns come from a separate connection taken from dataSource while the caller's
        // result set is still open.
        Columns columns = getFactTableColumns(id);
        DatabaseFactTable factTable = new DatabaseFactTable(id, actualName, columns);
        factTable.setDisplayName(displayName);
        factTable.setDescription(description);
        factTable.setDataSource(dataSource);
        factTable.setFactCreator(factCreator);
        return factTable;
    }
    
    private Columns getFactTableColumns(final String factTableId) {
        Columns columns = new Columns();
        
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        
        try {
            connection = dataSource.getConnection();
            // Auto-commit is switched off for this read, and the read ends with an explicit commit
            // below.
            connection.setAutoCommit(false);
            
            statement = connection.prepareStatement("SELECT"
                    + " C.FACT_TABLE_ID, C.NAME, C.DISPLAY_NAME, C.DESCRIPTION, C.NULLABLE, D.NAME AS DIMENSION_NAME"
                    + " FROM REP_FACT_TABLE_COLUMN C"
                    + " LEFT OUTER JOIN REP_DIMENSION D ON D.ID = C.DIMENSION_ID"
                    + " WHERE C.FACT_TABLE_ID = ?");
            statement.setString(1, factTableId);
            
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                String name = resultSet.getString("NAME");
                boolean nullable = resultSet.getInt("NULLABLE") != 0;
                String displayName = resultSet.getString("DISPLAY_NAME");
                String description = resultSet.getString("DESCRIPTION");
                String dimensionName = resultSet.getString("DIMENSION_NAME");
                
                Dimension dimension = null;
                // The dimension is resolved by name, costing one DimensionFactory call per column
                // that has one.
                if (dimensionName != null) {
                    dimension = dimensionFactory.getDimension(dimensionName);
                }
                
                DatabaseColumn column = new DatabaseColumn(name, nullable, false, dimension);
                column.setDisplayName(displayName);
                column.setDescription(description);
                
                columns.add(column);
            }
            connection.commit();
        }
        catch (SQLException e) {
            throw new RuntimeException("Error querying table columns", e);
        }
        finally {
            closeQueryResources(connection, statement, resultSet);
        }
        return columns;
    }

}
