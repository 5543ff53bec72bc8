/*
 * Tells Guice which database-backed classes supply the DataSource and the dimension, fact-table
 * and report factories, so injections of those interfaces get these implementations.
 */
package com.torrotix.ureport.server.database;

import com.google.inject.AbstractModule;
import com.torrotix.ureport.DimensionFactory;
import com.torrotix.ureport.FactTableFactory;
import com.torrotix.ureport.ReportFactory;

import javax.sql.DataSource;

/**
 * Guice module for database package objects.
 */
public class DatabaseModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(DatabaseService.class);
        bind(DataSource.class).toProvider(DataSourceProvider.class);
        
        // bind factories
        bind(DimensionFactory.class).to(DatabaseDimensionFactory.class);
        bind(FactTableFactory.class).to(DatabaseFactTableFactory.class);
        bind(ReportFactory.class).to(DatabaseReportFactory.class);
    }    
}
