/*
 * Turns a table schema into column objects and SQL text for the database type passed to the
 * constructor. The constructor picks the string column type once, and both the CREATE TABLE text
 * and getTypeForColumn reuse it. createColumns checks and wraps the schema columns.
 * getCreateTableSQL builds the table statement. getForeignKeysSQL builds one ALTER TABLE per
 * dimension-backed column, pointing at the dimension table's ID column, so those statements only
 * work once the dimension tables exist.
 */
package com.torrotix.ureport.server.database;

import com.torrotix.ureport.Column;
import com.torrotix.ureport.ColumnSchema;
import com.torrotix.ureport.Columns;
import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.TableSchema;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * This class contains convenience methods to create SQL for DatabaseTables
 */
abstract class AbstractDatabaseTableFactory extends AbstractDatabaseFactory {

    private final DatabaseType dbType;
    /**
     * Type name without a length; getCreateTableSQL and getTypeForColumn each append the length in
     * parentheses.
     */
    private final String columnType;

    protected AbstractDatabaseTableFactory(DatabaseType dbType) {
        this.dbType = dbType;
        // Oracle gets VARCHAR2 and SQL Server NVARCHAR; MySQL and every other type fall back to
        // plain VARCHAR.
        if (DatabaseType.oracle == dbType) {
            columnType = "VARCHAR2";
        }
        else if (DatabaseType.sqlserver == dbType) {
            columnType = "NVARCHAR";
        }
        else {
            columnType = "VARCHAR";
        }
    }

    /**
     * Create DatabaseColumn
     */
    protected Columns createColumns(TableSchema schema) {

        Columns columns = new Columns();

        for (ColumnSchema columnSchema : schema.getColumns()) {
            // StringUtils.isEmpty rejects both null and an empty name; throwing mid-loop discards
            // the Columns built so far, so a caller never gets a partial result.
            if (StringUtils.isEmpty(columnSchema.getName())) {
                throw new IllegalArgumentException("Column name is required");
            }
            if (ReservedWords.isReserved(columnSchema.getName())) {
                throw new IllegalArgumentException("Column name '"
                        + columnSchema.getName() + "' is not allowed because it is reserved.");
            }
            // Nullable, primary-key and dimension settings are copied straight from the schema;
            // the description is set separately just after.
            Column column = new DatabaseColumn(columnSchema.getName(),
                    columnSchema.isNullable(), columnSchema.isPrimaryKey(),
                    columnSchema.getDimension());
            column.setDescription(columnSchema.getDescription());
            columns.add(column);
        }

        return columns;
    }

    /**
     * Generate SQL to create table.  Includes all columns for table.
     *
     * @param schema Table schema
     * @param includeIdColumn Whether to include the ID (primary key) column or not
     */
    protected String getCreateTableSQL(TableSchema schema, boolean includeIdColumn) {
        StringBuilder createTableSQL = new StringBuilder();

        createTableSQL.append("CREATE TABLE ").append(SQLNameConverter.convert(schema.getName())).append(" (");
        // firstColumn says whether a separator is still unneeded; when the ID column was written,
        // even the first schema column needs a leading ", ". Example: with the ID column and
        // columns A and B the list is "ID ..., A ..., B ..."; without it, "A ..., B ...".
        boolean firstColumn = includeIdColumn == false;

        if (includeIdColumn) {
            // The ID column is 36 characters wide, the same width getTypeForColumn gives dimension
            // columns, so foreign keys link columns of equal type.
            createTableSQL.append("ID ").append(columnType).append("(36) PRIMARY KEY");
        }

        for (ColumnSchema columnSchema : schema.getColumns()) {

            if (firstColumn == false) {
                createTableSQL.append(", ");
            }

            // Names go through SQLNameConverter here, as in getForeignKeysSQL, so the constraint
            // statements refer to the same converted names.
            createTableSQL.append(SQLNameConverter.convert(columnSchema.getName())).append(" ").append(getTypeForColumn(columnSchema));
            if (columnSchema.isNullable() == false) {
                createTableSQL.append(" NOT NULL");
            }

            firstColumn = false;
        }
        createTableSQL.append(")");

        // Only MySQL gets the engine clause; InnoDB is the MySQL engine that enforces the foreign
        // keys getForeignKeysSQL adds.
        if (DatabaseType.mysql == dbType) {
            createTableSQL.append(" ENGINE = INNODB");
        }

        return createTableSQL.toString();
    }

    /**
     * Get the SQL type to use for the column
     *
     * @param columnSchema Column schema
     */
    protected String getTypeForColumn(ColumnSchema columnSchema) {
        // Dimension references hold a 36-character ID; every other column is text of up to 4000.
        // Example on Oracle: a dimension column becomes VARCHAR2(36), a plain one VARCHAR2(4000).
        return columnType + ((columnSchema.getDimension() != null) ? "(36)" : "(4000)");
    }

    /**
     * Get the SQL statements to create foreign keys for all dimensions
     *
     * @param schema Table schema
     */
    protected List<String> getForeignKeysSQL(TableSchema schema) {
        List<String> foreignKeySQLStatements = new ArrayList<String>();
        for (ColumnSchema columnSchema : schema.getColumns()) {
            Dimension dimension = columnSchema.getDimension();
            if (dimension != null) {
                // The name comes from the hash codes of the table and column names, so the same
                // pair always gives the same name. Math.abs drops a minus sign: hashes 10 and -25
                // sum to -15, giving FK_15.
                String fkName = "FK_"
                        + String.valueOf(Math.abs(schema.getName().hashCode()
                        + columnSchema.getName().hashCode()));

                StringBuilder foreignKeysSQL = new StringBuilder();
                foreignKeysSQL.append("ALTER TABLE ").append(SQLNameConverter.convert(schema.getName()))
                        .append(" ADD CONSTRAINT ").append(fkName);
                foreignKeysSQL.append(" FOREIGN KEY (").append(SQLNameConverter.convert(columnSchema.getName()))
                        .append(") REFERENCES ").append(SQLNameConverter.convert(dimension.getName())).append(" (ID)");

                foreignKeySQLStatements.add(foreignKeysSQL.toString());
            }
        }
        // Empty when no column of the schema has a dimension.
        return foreignKeySQLStatements;
    }
}
