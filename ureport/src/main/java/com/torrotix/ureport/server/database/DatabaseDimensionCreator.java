package com.torrotix.ureport.server.database;

import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.ValuesList;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Inserts the rows of a dimension, and of the dimensions it references, in one transaction.
 */
class DatabaseDimensionCreator extends AbstractDatabaseFactory {
    private final DataSource dataSource;
    private final DatabaseDimensionFactory dimensionFactory;
    
    DatabaseDimensionCreator(DataSource dataSource, DatabaseDimensionFactory dimensionFactory) {
        this.dataSource = dataSource;
        this.dimensionFactory = dimensionFactory;
    }
    
    /**
     * Insert the values into the dimension; rows of a mutable dimension whose values changed are
     * updated. The values are keyed by column path relative to the dimension.
     */
    void createDimensions(Dimension dimension, ValuesList valuesList) {
        FactCreationDimensionHelper helper = new FactCreationDimensionHelper(dimension, valuesList);
        
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            // Auto-commit off so the rows of this dimension and of the dimensions it references
            // commit or roll back together.
            connection.setAutoCommit(false);
            
            helper.processDimensionData(connection, dimensionFactory);
            
            connection.commit();
        }
        catch (SQLException e) {
            rollback(connection);
            
            throw new RuntimeException("Error creating values of dimension '" + dimension.getName() + "'", e);
        }
        catch (RuntimeException e) {
            rollback(connection);
            
            throw e;
        }
        finally {
            // The connection is closed on every path; a null connection, left when getConnection
            // failed, is skipped.
            closeQueryResources(connection, null, null);
        }
    }
}
