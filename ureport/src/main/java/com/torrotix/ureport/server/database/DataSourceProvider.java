/*
 * Supplies one shared c3p0 connection pool, built from the injected driver, URL, user and password
 * settings. The class is a Guice singleton and get returns the same field each time, so every
 * injection point gets the same pool.
 */
package com.torrotix.ureport.server.database;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

@Singleton
public class DataSourceProvider implements Provider<DataSource> {

    private static final Logger log = Logger.getLogger(DataSourceProvider.class);
    private final ComboPooledDataSource dataSource;

    @Inject
    public DataSourceProvider(DatabaseType dbType,
                              @Named("install.server.db.driver") String dbDriver,
                              @Named("install.server.db.url") String dbUrl,
                              @Named("install.server.db.user") String dbUser,
                              @Named("install.server.db.password") String dbPassword) {
        // Logs the URL, user and driver but not the password.
        log.info("Using database '" + dbUrl + "' as user '" + dbUser + "' with driver '" + dbDriver + "'");

        try {
            dataSource = new ComboPooledDataSource();
            dataSource.setDriverClass(dbDriver);
            dataSource.setJdbcUrl(dbUrl);
            dataSource.setUser(dbUser);
            // The injected password goes through CryptStringUtil.decrypt before use, so the
            // configured value must be in the form that call accepts.
            dataSource.setPassword(CryptStringUtil.decrypt(dbPassword));
            // With initial and minimum size zero, no connection opens at construction; connections
            // are then acquired one at a time on demand, up to 20.
            dataSource.setInitialPoolSize(0);
            dataSource.setMinPoolSize(0);
            dataSource.setAcquireIncrement(1);
            dataSource.setMaxPoolSize(20);
        }
        catch (Exception e) {
            // Any setup failure, such as setDriverClass refusing the driver class, is rethrown
            // unchecked, so the constructor needs no throws clause.
            throw new RuntimeException("Error creating database data source", e);
        }
    }

    @Override
    public DataSource get() {
        return dataSource;
    }
}
