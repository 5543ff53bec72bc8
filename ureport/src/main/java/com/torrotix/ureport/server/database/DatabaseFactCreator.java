/*
 * Writes fact rows inside one JDBC transaction. The shared helper first inserts or finds the
 * dimension rows. Then one prepared INSERT is reused for every fact, with each dimension column
 * replaced by the row ID the helper looks up through the dimension's primary key. An SQLException
 * or RuntimeException rolls the whole batch back, and the connection and statement are closed in
 * every case.
 */
package com.torrotix.ureport.server.database;

import com.google.inject.Inject;
import com.torrotix.ureport.Column;
import com.torrotix.ureport.Columns;
import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.Fact;
import com.torrotix.ureport.FactTable;
import com.torrotix.ureport.Values;
import com.torrotix.ureport.ValuesList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;

/**
 * Inserts facts: first the rows of the dimensions they reference, then the fact rows holding the
 * IDs of those dimension rows, all in one transaction.
 */
public class DatabaseFactCreator extends AbstractDatabaseFactory {
    private final DataSource dataSource;
    private final DatabaseDimensionFactory dimensionFactory;
    
    @Inject
    public DatabaseFactCreator(DataSource dataSource, DatabaseDimensionFactory dimensionFactory) {
        this.dataSource = dataSource;
        this.dimensionFactory = dimensionFactory;
    }
    
    /**
     * Insert one fact.
     * 
     * @param factTable the table to insert into.
     * @param values the values keyed by column path.
     * @return the fact inserted.
     */
    public Fact createFact(FactTable factTable, Values values) {
        // The single row is wrapped in a list so the batch path does all the work; that list holds
        // one entry, so get(0) is the only fact returned.
        ValuesList valuesList = new ValuesList();
        valuesList.add(values);
        return createFacts(factTable, valuesList).get(0);
    }
    
    /**
     * Insert facts.
     * 
     * @param factTable the table to insert into.
     * @param valuesList the values of each fact, keyed by column path.
     * @return the facts inserted.
     */
    public List<Fact> createFacts(FactTable factTable, ValuesList valuesList) {
        FactCreationDimensionHelper helper = new FactCreationDimensionHelper(factTable, valuesList);
        Columns columns = factTable.getColumns();
        List<Fact> facts = new ArrayList<Fact>();
        
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = dataSource.getConnection();
            // Auto-commit is turned off so the dimension inserts and the fact inserts commit or
            // roll back together.
            connection.setAutoCommit(false);
            
            // Dimension rows are processed before any fact is written, because the lookups below
            // read dimension row IDs from this helper.
            helper.processDimensionData(connection, dimensionFactory);
            
            // The column names here and the parameter loop below both come from the same Columns
            // object, so parameter i+1 matches the i-th name; with columns A and B on table T the
            // SQL is INSERT INTO T (A, B) VALUES (?, ?).
            statement = connection.prepareStatement("INSERT INTO "
                    + SQLNameConverter.convert(factTable.getName())
                    + " (" + SQLNameConverter.convertColumnsForInsert(columns) + ") VALUES ("
                    + StringUtils.repeat("?", ", ", columns.size()) + ")");
            
            for (Values values : valuesList) {
                Values factValues = new Values();
                for (Column column : columns) {
                    Dimension dimension = column.getDimension();
                    String value;
                    if (dimension == null) {
                        value = values.get(column.getName());
                    }
                    else {
                        // A dimension column's own value is not read; instead the incoming value
                        // at the referenced primary key path, e.g. product.sku for column product
                        // with key sku, is turned into the dimension row ID.
                        String primaryKeyPath = column.getName() + "." + dimension.getPrimaryKey().getName();
                        value = helper.lookupDimensionIdByPrimaryKey(dimension, values.get(primaryKeyPath));
                    }
                    factValues.put(column.getName(), value);
                }
                Fact fact = new Fact(factTable, factValues);
                
                for (int i = 0; i < columns.size(); i++) {
                    statement.setString(i + 1, fact.getColumnValue(columns.get(i)));
                }
                statement.executeUpdate();
                statement.clearParameters();
                facts.add(fact);
            }
            
            connection.commit();
        }
        catch (SQLException e) {
            rollback(connection);
            
            throw new RuntimeException("Error creating facts in table '" + factTable.getName() + "'", e);
        }
        catch (RuntimeException e) {
            rollback(connection);
            
            throw e;
        }
        finally {
            closeQueryResources(connection, statement, null);
        }
        
        return facts;
    }
}
