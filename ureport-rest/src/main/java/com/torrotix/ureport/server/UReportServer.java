package com.torrotix.ureport.server;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.name.Names;
import com.google.inject.servlet.GuiceFilter;
import com.torrotix.commons.util.IO;
import com.torrotix.security.SecurityUser;
import com.torrotix.ureport.DimensionFactory;
import com.torrotix.ureport.FactTableFactory;
import com.torrotix.ureport.ReportFactory;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.server.database.DatabaseModule;
import com.torrotix.ureport.server.database.DatabaseService;
import com.torrotix.ureport.server.database.DatabaseType;
import com.torrotix.ureport.web.rest.UReportGuiceServletContextListener;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;

/**
 * The uReport server: starts the database, creates the metadata tables when they are missing,
 * builds the Hibernate session factory and serves the REST API under {@code /rest} with embedded
 * Jetty. Its settings are read from {@code ureport.properties}; a system property of the same
 * name overrides each one.
 */
public final class UReportServer {
    private static final Logger log = Logger.getLogger(UReportServer.class);
    private static final String SETTINGS = "/ureport.properties";
    private static final String SCHEMA = "/com/torrotix/ureport/server/database/schema.sql";
    
    /**
     * Written only by the synchronized start and stop. It is volatile so that getInstance, which
     * is not synchronized, sees the latest value from any thread.
     */
    private static volatile UReportServer instance;
    
    private final Injector injector;
    private final DatabaseService databaseService;
    private final SessionFactory sessionFactory;
    private final Server jetty;
    
    
    private UReportServer(final Properties settings) throws Exception {
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when the setting is absent, so a bad database type stops
        // construction here, before anything is started.
        final DatabaseType databaseType = DatabaseType.valueOf(settings.getProperty("install.server.db.type"));
        injector = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                // Each setting becomes injectable under its key with @Named, for example the port
                // under install.server.http.port.
                Names.bindProperties(binder(), settings);
                bind(DatabaseType.class).toInstance(databaseType);
            }
        }, new DatabaseModule());
        
        databaseService = injector.getInstance(DatabaseService.class);
        // The database is started before any connection is taken from the DataSource in
        // createMetadataTables below.
        databaseService.start();
        
        DataSource dataSource = injector.getInstance(DataSource.class);
        // The script's tables exist before Hibernate starts. With hbm2ddl set to update, Hibernate
        // then creates or extends the tables of the mapped classes but drops nothing.
        createMetadataTables(dataSource, databaseType);
        
        Configuration hibernateConfig = new Configuration();
        UReportConfiguration.configurePersistentClasses(hibernateConfig);
        // The DataSource is an object, and setProperty accepts only strings, so it is put straight
        // into the properties map.
        hibernateConfig.getProperties().put(AvailableSettings.DATASOURCE, dataSource);
        hibernateConfig.setProperty(AvailableSettings.HBM2DDL_AUTO, "update");
        sessionFactory = hibernateConfig.buildSessionFactory();
        RequestSessionFilter sessionFilter = new RequestSessionFilter(sessionFactory);
        
        UReportConfiguration config = UReportConfiguration.getInstance();
        config.setDataSource(dataSource);
        config.setDatabaseType(databaseType);
        config.setDimensionFactory(injector.getInstance(DimensionFactory.class));
        config.setFactTableFactory(injector.getInstance(FactTableFactory.class));
        config.setReportFactory(injector.getInstance(ReportFactory.class));
        config.setSessionLookup(sessionFilter);
        final SecurityUser localUser = new SecurityUser(System.getProperty("user.name"));
        // Every request is attributed to the operating-system user that runs the process.
        config.setUserLookup(() -> localUser);
        
        // A missing or non-numeric port fails here with NumberFormatException.
        jetty = new Server(Integer.parseInt(settings.getProperty("install.server.http.port")));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        context.addEventListener(new UReportGuiceServletContextListener());
        context.addFilter(new FilterHolder(sessionFilter), "/rest/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(GuiceFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        // The DefaultServlet on / gives a servlet to requests that GuiceFilter passes on; the
        // tests expect 404 for an unknown path such as /nothing.
        context.addServlet(DefaultServlet.class, "/");
        jetty.setHandler(context);
    }
    
    
    /**
     * @return the running server, or null when none is running.
     */
    public static UReportServer getInstance() {
        return instance;
    }
    
    
    /**
     * @return the injector of the server.
     */
    public Injector getInjector() {
        return injector;
    }
    
    
    /**
     * Start the server with the settings of {@code ureport.properties} and the system properties
     * that override them.
     * 
     * @return the running server.
     * @throws Exception when the database or the web server can not be started.
     */
    public static synchronized UReportServer start() throws Exception {
        Properties settings = new Properties();
        // If the resource is missing, the stream is null and Properties.load fails with
        // NullPointerException.
        try (InputStream input = UReportServer.class.getResourceAsStream(SETTINGS)) {
            settings.load(input);
        }
        // Only keys that appear in the file can be overridden. For example,
        // -Dinstall.server.http.port=9090 replaces the file's port, while a system property whose
        // key is not in the file is ignored.
        for (String key : settings.stringPropertyNames()) {
            settings.setProperty(key, System.getProperty(key, settings.getProperty(key)));
        }
        
        // The field is assigned only once the constructor returns, so the stop call in the catch
        // below can clear it again.
        instance = new UReportServer(settings);
        try {
            instance.jetty.start();
        }
        catch (Exception e) {
            // stop closes the session factory and the database that the constructor started, and
            // resets instance before the failure is rethrown.
            instance.stop();
            throw e;
        }
        log.info("uReport is serving /rest on port " + settings.getProperty("install.server.http.port"));
        return instance;
    }
    
    
    /**
     * Stop the web server, the persistence and the database.
     */
    public synchronized void stop() {
        try {
            // Jetty stops first so that no request is still using sessions while the factory
            // closes. Its failure is only logged, so the database is still stopped.
            jetty.stop();
        }
        catch (Exception e) {
            log.error("Error stopping the web server", e);
        }
        sessionFactory.close();
        databaseService.stop();
        instance = null;
    }
    
    
    /**
     * Start the server and serve until the process ends.
     */
    public static void main(String[] args) throws Exception {
        UReportServer server = start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        // Blocks the main thread until Jetty stops, for example when the shutdown hook calls stop.
        server.jetty.join();
    }
    
    
    private static void createMetadataTables(DataSource dataSource, DatabaseType databaseType) throws Exception {
        // The whole script is read at once. It is then split into statements at each semicolon.
        String schema = IO.readText(UReportServer.class.getResourceAsStream(SCHEMA), "UTF-8");
        // the large texts take the database's own type: CLOB is known to Derby and Oracle only
        if (DatabaseType.mysql == databaseType) {
            // The leading space limits the change to column types, for example "body CLOB,"
            // becomes "body LONGTEXT,". Database types other than mysql and sqlserver keep CLOB.
            schema = StringUtils.replace(schema, " CLOB", " LONGTEXT");
        }
        else if (DatabaseType.sqlserver == databaseType) {
            schema = StringUtils.replace(schema, " CLOB", " NVARCHAR(MAX)");
        }
        try (Connection connection = dataSource.getConnection();
                Statement statement = connection.createStatement()) {
            // StringUtils.split drops empty pieces. Any text after the last semicolon forms a
            // piece without CREATE TABLE, which is skipped below.
            for (String createTableSQL : StringUtils.split(schema, ';')) {
                // Returns null when either marker is absent. For example, "CREATE TABLE T1 (a
                // INT)" gives T1.
                String tableName = StringUtils.substringBetween(createTableSQL, "CREATE TABLE ", " (");
                if (tableName == null) {
                    continue;
                }
                // With null catalog and schema, all schemas are searched for the name as written
                // in the script. Tables that already exist are left unchanged, so repeated starts
                // create only the missing ones.
                try (ResultSet tables = connection.getMetaData().getTables(null, null, tableName, null)) {
                    if (!tables.next()) {
                        log.info("Creating metadata table " + tableName);
                        statement.executeUpdate(createTableSQL);
                    }
                }
            }
        }
    }
}
