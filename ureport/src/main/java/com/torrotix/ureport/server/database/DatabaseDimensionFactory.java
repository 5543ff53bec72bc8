/*
 * Stores dimension definitions in the REP_DIMENSION and REP_DIMENSION_COLUMN tables, creates one
 * physical table per dimension, reads definitions back as DatabaseDimension objects, and loads
 * rows into dimension tables. createDimension first runs validateSchema, which calls getDimension
 * to reject a name already in use, and then writes the table DDL and the metadata rows in a single
 * transaction. getDimension and getDimensions rebuild objects through restoreDimension, which
 * loads columns through getDimensionColumns. That call resolves each referenced dimension through
 * getDimension again, so chains of dimensions load recursively. lookupIdsForPrimaryKeys and
 * insertDimensionValues work on a connection the caller supplies and leave committing and closing
 * it to the caller.
 */
package com.torrotix.ureport.server.database;

import com.google.inject.Inject;
import com.torrotix.ureport.Column;
import com.torrotix.ureport.ColumnSchema;
import com.torrotix.ureport.Columns;
import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.DimensionFactory;
import com.torrotix.ureport.DimensionSchema;
import com.torrotix.ureport.DimensionValuesComparator;
import com.torrotix.ureport.TableSchema;
import com.torrotix.ureport.Values;
import com.torrotix.ureport.ValuesList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DatabaseDimensionFactory extends
        AbstractDatabaseTableFactory implements DimensionFactory {
    
    private static final Logger log = Logger.getLogger(DatabaseDimensionFactory.class);
    
    private final DataSource dataSource;

    /**
     * Built once with this factory and handed to every dimension the factory returns, so all of
     * them share the same creator and data source.
     */
    private final DatabaseDimensionCreator dimensionCreator;
    
    /**
     * Chunk size for IN lists in lookupIdsForPrimaryKeys. For example, 2500 keys on Oracle become
     * three queries with 1000, 1000 and 500 placeholders.
     */
    private final int maxStatementParameters;
    
    
    @Inject
    public DatabaseDimensionFactory(final DataSource dataSource,
            DatabaseType dbType) {
        super(dbType);
        
        this.dataSource = dataSource;
        
        this.dimensionCreator = new DatabaseDimensionCreator(dataSource, this);
        
        // maximum number of bound parameters per statement
        switch (dbType) {
            // Oracle gets 1000, which matches its well-known limit of 1000 entries in an IN list;
            // every other database type falls to the default of 2000.
            case oracle:
                this.maxStatementParameters = 1000;
                break;
            default:
                this.maxStatementParameters = 2000;
                break;
        }
    }

    /**
     * Matches the name exactly and returns null when no row matches; if several rows came back,
     * only the first would be used. Opens and closes its own connection and wraps any SQLException
     * in a RuntimeException.
     */
    public Dimension getDimension(String name) {
        Dimension dimension = null;

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            connection = this.dataSource.getConnection();

            statement = connection.prepareStatement("SELECT * FROM REP_DIMENSION "
                    + "WHERE NAME = ?");
            statement.setString(1, name);

            resultSet = statement.executeQuery();

            if (resultSet.next()) {
                dimension = restoreDimension(resultSet);
            }
        }
        catch (SQLException e) {
            throw new RuntimeException("Error querying dimension by name '" + name
                    + "'", e);
        }
        finally {
            closeQueryResources(connection, statement, resultSet);
        }

        return dimension;
    }

    /**
     * Builds the dimension from the current row without moving the cursor, and treats any nonzero
     * MUTABLE value as true. The columns come from a separate query on a separate connection, so
     * one restore can open more connections while the caller's result set is still open.
     */
    private DatabaseDimension restoreDimension(ResultSet resultSet) throws SQLException {
        String id = resultSet.getString("ID");
        String actualName = resultSet.getString("NAME");
        String displayName = resultSet.getString("DISPLAY_NAME");
        String description = resultSet.getString("DESCRIPTION");
        boolean mutable = resultSet.getInt("MUTABLE") != 0;
        
        Columns columns = getDimensionColumns(id);
        
        DatabaseDimension dimension = new DatabaseDimension(id, actualName, columns, mutable);
        dimension.setDisplayName(displayName);
        dimension.setDescription(description);
        dimension.setDataSource(this.dataSource);
        dimension.setDimensionCreator(this.dimensionCreator);
        
        return dimension;
    }

    /**
     * Returns all stored dimensions sorted by name, or an empty list when there are none. Each one
     * is fully restored, which costs one column query per dimension plus the lookups for any
     * dimensions it references.
     */
    public List<Dimension> getDimensions() {
        List<Dimension> dimensions = new ArrayList<Dimension>();

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            connection = this.dataSource.getConnection();

            statement = connection.prepareStatement("SELECT * FROM REP_DIMENSION "
                    + "ORDER BY NAME ASC");

            resultSet = statement.executeQuery();

            while (resultSet.next()) {
                DatabaseDimension dimension = restoreDimension(resultSet);
                dimensions.add(dimension);
            }
        }
        catch (SQLException e) {
            throw new RuntimeException("Error querying dimensions", e);
        }
        finally {
            closeQueryResources(connection, statement, resultSet);
        }

        return dimensions;
    }

    /**
     * After validation, everything is written with auto-commit off: the dimension table, its
     * foreign keys, the REP_DIMENSION row and one REP_DIMENSION_COLUMN row per column schema,
     * committed once at the end. Any SQLException triggers a rollback and is rethrown as a
     * RuntimeException. The returned object is built from the schema and the createColumns result
     * rather than read back from the database.
     */
    public Dimension createDimension(DimensionSchema schema) {
        validateSchema(schema);

        // The random UUID becomes both the REP_DIMENSION ID and the PARENT_ID of every column row
        // written below.
        String id = UUID.randomUUID().toString();
        
        Columns columns = createColumns(schema);
        
        // create the dimension table
        String createTableSQL = getCreateTableSQL(schema, true);
        
        List<String> createForeignKeysSQLStatements =
            getForeignKeysSQL(schema);

        Connection connection = null;
        PreparedStatement statement = null;
        
        try {
            connection = this.dataSource.getConnection();
            // With auto-commit off, the metadata inserts are committed together only after the
            // last column row is written.
            connection.setAutoCommit(false);
            
            log.info("Creating Dimension table:\n" + createTableSQL);
            statement = connection.prepareStatement(createTableSQL);
            statement.executeUpdate();
            statement.close();
            
            for (final String createForeignKeysSQL : createForeignKeysSQLStatements) {
                log.info("Creating Dimension foreign keys:\n" + createForeignKeysSQL);
                statement = connection.prepareStatement(createForeignKeysSQL);
                statement.executeUpdate();
                statement.close();
            }
            
            statement = connection.prepareStatement("INSERT INTO REP_DIMENSION ("
                    + "ID, "
                    + "NAME, "
                    + "DISPLAY_NAME, "
                    + "DESCRIPTION, "
                    + "MUTABLE"
                    + ") VALUES (?, ?, ?, ?, ?)");
            statement.setString(1, id);
            statement.setString(2, schema.getName());
            statement.setString(3, schema.getDisplayName());
            statement.setString(4, schema.getDescription());
            statement.setInt(5, schema.isMutable() ? 1 : 0);
            statement.executeUpdate();
            statement.close();

            statement = connection.prepareStatement("INSERT INTO REP_DIMENSION_COLUMN ("
                    + "PARENT_ID, "
                    + "NAME, "
                    + "DISPLAY_NAME, "
                    + "DESCRIPTION, "
                    + "NULLABLE, "
                    + "PRIMARY_KEY, "
                    + "DIMENSION_ID"
                    + ") VALUES (?, ?, ?, ?, ?, ?, ?)");

            // One prepared insert is reused for every column, and clearParameters resets its
            // bindings between rows.
            for (ColumnSchema columnSchema : schema.getColumns()) {
                statement.setString(1, id);
                statement.setString(2, columnSchema.getName());
                statement.setString(3, columnSchema.getDisplayName());
                statement.setString(4, columnSchema.getDescription());
                statement.setInt(5, columnSchema.isNullable() ? 1 : 0);
                statement.setInt(6, columnSchema.isPrimaryKey() ? 1 : 0);
                // A column that references another dimension stores that dimension's ID in
                // DIMENSION_ID, and null otherwise. The cast requires the referenced dimension to
                // be a DatabaseDimension.
                DatabaseDimension dimension = (DatabaseDimension) columnSchema.getDimension();
                statement.setString(7, dimension == null ? null : dimension.getId());
                
                statement.executeUpdate();
                
                statement.clearParameters();
            }
            
            connection.commit();
        }
        catch (SQLException e) {
            rollback(connection);
            
            throw new RuntimeException("Error creating dimension", e);
        }
        finally {
            closeQueryResources(connection, statement, null);
        }

        DatabaseDimension dimension = new DatabaseDimension(id, schema.getName(), columns, schema.isMutable());
        dimension.setDisplayName(schema.getDisplayName());
        dimension.setDescription(schema.getDescription());
        dimension.setDataSource(this.dataSource);
        dimension.setDimensionCreator(this.dimensionCreator);
        
        return dimension;
    }

    /**
     * Rejects a null schema, a null or empty name, a reserved name, a schema with zero or more
     * than one primary key column, and a name that already exists. For example, columns flagged
     * key, non-key, key throw at the third column, while all non-key columns get through the loop
     * and throw right after it. The name check queries the database through getDimension.
     */
    void validateSchema(TableSchema schema) {
        if (schema == null) {
            throw new IllegalArgumentException("Schema is required");
        }
        
        if (StringUtils.isEmpty(schema.getName())) {
            throw new IllegalArgumentException("Dimension name is required");
        }
        
        if (ReservedWords.isReserved(schema.getName())) {
            throw new IllegalArgumentException("Dimension name '" + schema.getName() + "' is not allowed "
                    + "because it is reserved.");
        }

        boolean foundPrimaryKey = false;
        
        for (ColumnSchema columnSchema : schema.getColumns()) {
            if (columnSchema.isPrimaryKey()) {
                if (foundPrimaryKey) {
                    throw new IllegalArgumentException("Dimension can only have 1 primary key column");
                }
                foundPrimaryKey = true;
            }
        }
        
        if (!foundPrimaryKey) {
            throw new IllegalArgumentException("Dimension requires a primary key column");
        }
        
        // Check if dimension already exists
        Dimension existingDimension = getDimension(schema.getName());
        
        if (existingDimension != null) {
            throw new IllegalArgumentException("Dimension with name '" + schema.getName() + "' already exists");
        }
    }

    /**
     * Maps each primary key value to its row's ID, running one SELECT with an IN list per chunk of
     * at most maxStatementParameters values. Keys with no matching row are absent from the map,
     * duplicate keys collapse to one entry, and an empty input runs no query and returns an empty
     * map. The caller's connection stays open.
     */
    Map<String, String> lookupIdsForPrimaryKeys(Connection connection,
            Dimension dimension, List<String> pkValues) throws SQLException {
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        
        Map<String, String> pk2idMap = new HashMap<String, String>();

        try {
            if (pkValues.size() > 0) {
                for (List<String> pkValuesPart : splitParamValues(pkValues, this.maxStatementParameters)) {
                    StringBuilder sql = new StringBuilder();
                    Column pkColumn = dimension.getPrimaryKey();
                    
                    // For a chunk of three values the list reads ?, ?, ? so each key is bound as a
                    // parameter rather than pasted into the SQL; ID and the key are then read by
                    // position 1 and 2.
                    sql.append("SELECT ID, ")
                        .append(SQLNameConverter.convert(pkColumn.getName()))
                        .append(" FROM ")
                        .append(SQLNameConverter.convert(dimension.getName()))
                        .append(" WHERE ")
                        .append(SQLNameConverter.convert(pkColumn.getName()))
                        .append(" IN (")
                        .append(StringUtils.repeat("?", ", ", pkValuesPart.size()))
                        .append(")");
                    
                    statement = connection.prepareStatement(sql.toString());
                    int i = 1;
                    for (String pkValue : pkValuesPart) {
                        statement.setString(i++, pkValue);
                    }
                    
                    resultSet = statement.executeQuery();
                    
                    while (resultSet.next()) {
                        String id = resultSet.getString(1);
                        String pkValue = resultSet.getString(2);  
                        pk2idMap.put(pkValue, id);
                    }
                    
                    // Each chunk's statement and result set are closed before the next chunk
                    // reassigns the variables. The finally block covers a failure part-way
                    // through.
                    closeQueryResources(null, statement, resultSet);
                }
            }
        }
        finally {
            closeQueryResources(null, statement, resultSet);
        }
        
        return pk2idMap;
    }
    
    // split a list of parameter values into sub-lists of the given size (at most)
    List<List<String>> splitParamValues(List<String> paramValues, int paramLimit) {
        List<List<String>> splitValues = new ArrayList<List<String>>();
        // Works on a copy, so the caller's list is left intact. For example, 2500 values with a
        // limit of 1000 yield sublists of 1000, 1000 and 500, and an empty list yields none. The
        // callers here pass a positive limit.
        List<String> tempValues = new ArrayList<String>(paramValues);
        
        while (!tempValues.isEmpty()) {
            if (tempValues.size() <= paramLimit) {
                splitValues.add(new ArrayList<String>(tempValues));
                tempValues.clear();
            }
            else {
                splitValues.add(new ArrayList<String>(tempValues.subList(0, paramLimit)));
                // Clearing the subList view removes the first paramLimit entries from the working
                // copy, and that is what moves the loop forward.
                tempValues.subList(0, paramLimit).clear();
            }
        }
        
        return splitValues;
    }

    /**
     * Upserts each Values entry into the dimension table by primary key, inside the caller's
     * connection and transaction; nothing here commits. A key not yet present is inserted with a
     * fresh UUID as its ID. An existing key is updated only when the dimension is mutable and at
     * least one column differs, and is left as is otherwise. All three statements are prepared
     * once and reused for every entry.
     */
    void insertDimensionValues(Connection connection, Dimension dimension,
            ValuesList valuesList) throws SQLException {
        PreparedStatement selectStatement = null;
        PreparedStatement updateStatement = null;
        PreparedStatement insertStatement = null;

        try {
            Column primaryKeyColumn = dimension.getPrimaryKey();
            String primaryKeyName = primaryKeyColumn.getName();
            Columns columns = dimension.getColumns();
            
            StringBuilder selectSql = new StringBuilder();
            
            selectSql.append("SELECT * FROM ")
                .append(SQLNameConverter.convert(dimension.getName()))
                .append(" WHERE ")
                .append(SQLNameConverter.convert(primaryKeyName))
                .append(" = ?");
            
            selectStatement = connection.prepareStatement(selectSql.toString());
            
            StringBuilder updateSql = new StringBuilder();
            
            // The update binds column values at positions 1 to columns.size() in column order and
            // the ID last, so the SET clause must list one placeholder per column in that same
            // order.
            updateSql.append("UPDATE ")
                .append(SQLNameConverter.convert(dimension.getName()))
                .append(" SET ")
                .append(SQLNameConverter.convertColumnsForUpdate(columns))
                .append(" WHERE ID = ?");

            updateStatement = connection.prepareStatement(updateSql.toString());
            
            StringBuilder insertSql = new StringBuilder();
            
            // With three columns this gives ID plus three names and four placeholders; the ID goes
            // to position 1 and the column values to positions 2 to 4 in column order.
            insertSql.append("INSERT INTO ")
                .append(SQLNameConverter.convert(dimension.getName()))
                .append(" (ID, ")
                .append(SQLNameConverter.convertColumnsForInsert(columns))
                .append(") VALUES (")
                .append(StringUtils.repeat("?", ", ", columns.size() + 1))
                .append(")");
            
            insertStatement = connection.prepareStatement(insertSql.toString());
            
            // Sorts the caller's list in place with the dimension's comparator before any row is
            // written, so the caller sees the reordered list afterwards.
            Collections.sort(valuesList, new DimensionValuesComparator(dimension));
            
            for (Values dimensionValueMap : valuesList) {
                selectStatement.setString(1, dimensionValueMap.get(primaryKeyName));
                
                ResultSet rs = selectStatement.executeQuery();
                
                try {
                    if (rs.next()) {
                        if (dimension.isMutable()) {
                            // check for, and handle mutable dimension values changes
                            boolean doUpdate = false;
                            
                            // StringUtils.equals treats two nulls as equal, so a column where both
                            // the stored and the new value are null counts as unchanged. For
                            // example, a stored city of Oslo against a new value of Bergen
                            // triggers an update, and the loop stops at the first difference.
                            for (Column column : dimension.getColumns()) {
                                String existingValue = rs.getString(SQLNameConverter.convert(column.getName()));
                                String latestValue = dimensionValueMap.get(column.getName());
                                
                                if (! StringUtils.equals(existingValue, latestValue)) {
                                    doUpdate = true;
                                    break;
                                }
                            }
                            
                            if (doUpdate) {
                                log.debug("Inserting values with statement:\n" + updateSql.toString());
                                StringBuilder debugParams = new StringBuilder();
                                
                                // Reads the ID from the first column of the SELECT * row, which
                                // relies on ID being the table's first column.
                                String id = rs.getString(1);
                                
                                for (int i = 0; i < columns.size(); i++) {
                                    Column column = columns.get(i);
                                    updateStatement.setString(i + 1, dimensionValueMap.get(column.getName()));
                                    debugParams.append(dimensionValueMap.get(column.getName())).append(", ");
                                }
                                
                                updateStatement.setString(columns.size() + 1, id);
                                debugParams.append(id);
                                
                                log.debug("And parameters: " + debugParams.toString());
                                updateStatement.executeUpdate();
                                updateStatement.clearParameters();
                            }
                        }
                    }
                    else {
                        log.debug("Inserting values with statement:\n" + insertSql.toString());
                        StringBuilder debugParams = new StringBuilder();
                        
                        // A new row gets a freshly generated UUID as its ID, separate from its
                        // primary key value.
                        String uuid = UUID.randomUUID().toString();
                        insertStatement.setString(1, uuid);
                        debugParams.append(uuid).append(", ");
    
                        for (int i = 0; i < columns.size(); i++) {
                            Column column = columns.get(i);
                            insertStatement.setString(i + 2, dimensionValueMap.get(column.getName()));
                            debugParams.append(dimensionValueMap.get(column.getName())).append(", ");
                        }
                        
                        log.debug("And parameters: " + debugParams.toString());
                        insertStatement.executeUpdate();
                        insertStatement.clearParameters();
                    }
                }
                finally {
                    // Closes each entry's result set before the select statement is rebound for
                    // the next entry.
                    rs.close();
                }
                
                selectStatement.clearParameters();
            }
        }
        finally {
            closeQueryResources(null, selectStatement, null);
            closeQueryResources(null, updateStatement, null);
            closeQueryResources(null, insertStatement, null);
        }
    }

    /**
     * Reads the column definitions whose PARENT_ID is the given dimension ID, with the outer join
     * supplying the referenced dimension's name, or null for a plain column. A non-null name is
     * resolved through getDimension, which restores that dimension and its own columns, so nested
     * references load depth-first. The query has no ORDER BY, so columns come back in whatever
     * order the database returns.
     */
    private Columns getDimensionColumns(String dimensionId) {
        Columns columns = new Columns();
        
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        
        try {
            connection = this.dataSource.getConnection();
            connection.setAutoCommit(false);
            
            statement = connection.prepareStatement("SELECT C.PARENT_ID, C.NAME, C.DISPLAY_NAME, C.DESCRIPTION, C.NULLABLE, C.PRIMARY_KEY, "
                    + "D.NAME AS DIMENSION_NAME "
                    + "FROM REP_DIMENSION_COLUMN C "
                    + "LEFT OUTER JOIN REP_DIMENSION D ON D.ID = C.DIMENSION_ID "
                    + "WHERE C.PARENT_ID = ?");
            statement.setString(1, dimensionId);
            
            resultSet = statement.executeQuery();
            
            while (resultSet.next()) {
                String name = resultSet.getString("NAME");
                boolean nullable = resultSet.getInt("NULLABLE") != 0;
                boolean primaryKey = resultSet.getInt("PRIMARY_KEY") != 0;
                String displayName = resultSet.getString("DISPLAY_NAME");
                String description = resultSet.getString("DESCRIPTION");
                String dimensionName = resultSet.getString("DIMENSION_NAME");
                Dimension dimension = null;
                
                if (dimensionName != null) {
                    dimension = getDimension(dimensionName);
                }
                
                DatabaseColumn column = new DatabaseColumn(name, nullable, primaryKey, dimension);
                column.setDisplayName(displayName);
                column.setDescription(description);
                
                columns.add(column);
            }
            
            connection.commit();
        }
        catch (SQLException e) {
            throw new RuntimeException("Error querying dimension columns", e);
        }
        finally {
            closeQueryResources(connection, statement, resultSet);
        }
        
        return columns;
    }
}
