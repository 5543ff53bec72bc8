package com.torrotix.ureport.server.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Base of the database factories: closing and rolling back JDBC resources.
 */
abstract class AbstractDatabaseFactory {
    private static final Logger log = Logger.getLogger(AbstractDatabaseFactory.class);
    
    /**
     * Close the given resources, each when not null; failures are logged.
     */
    protected void closeQueryResources(Connection connection, Statement statement, ResultSet resultSet) {
        // Closed in reverse order of opening, so the result set and statement close before their
        // connection. A failed close is only logged and the rest still close.
        for (AutoCloseable resource : new AutoCloseable[] {resultSet, statement, connection}) {
            if (resource != null) {
                try {
                    resource.close();
                }
                catch (Exception e) {
                    log.error("Error closing " + resource, e);
                }
            }
        }
    }
    
    /**
     * Roll back the connection's transaction, when there is a connection; failures are logged.
     */
    protected void rollback(Connection connection) {
        // Connection is null when getConnection itself failed, so callers can call this from a
        // catch block without checking.
        if (connection != null) {
            try {
                connection.rollback();
            }
            catch (SQLException e) {
                log.error("Error rolling back transaction", e);
            }
        }
    }
}
