/*
 * Starts and stops an embedded Derby network server when the configured database type is derby;
 * for every other type, start and stop do nothing. Guice supplies the settings through named
 * bindings and keeps a single instance. start and stop are synchronized, so they never overlap,
 * and the control field carries the running server from start to stop.
 */
package com.torrotix.ureport.server.database;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.net.InetAddress;

import org.apache.derby.drda.NetworkServerControl;
import org.apache.log4j.Logger;

@Singleton
public class DatabaseService {
    
    public static final Logger log = Logger.getLogger(DatabaseService.class);
    
    /**
     * Fixed once at construction, so later calls to start and stop always take the same branch.
     */
    private final boolean isDerby;
    private final DatabaseType dbType;
    private final String dbUser;
    private final String dbPassword;
    private final String derbyPort;
    private final String derbyBindHost;
    private final String derbyHome;
    /**
     * Set by start and cleared by stop. It is volatile so that other threads see the latest value.
     */
    private volatile NetworkServerControl control;
    
    @Inject
    public DatabaseService(
            DatabaseType dbType,
            @Named("install.server.db.user") String dbUser,
            @Named("install.server.db.password") String dbPassword,
            @Named("install.server.db.derby.port") String derbyPort,
            @Named("install.server.db.derby.bind.host") String derbyBindHost,
            @Named("install.server.db.derby.home") String derbyHome) {
        
        this.isDerby = (DatabaseType.derby == dbType);
        this.dbType = dbType;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        this.derbyPort = derbyPort;
        this.derbyBindHost = derbyBindHost;
        this.derbyHome = derbyHome;
    }
    
    public DatabaseType getDatabaseType() {
        return dbType;
    }
    
    public synchronized void start() throws Exception {
        if (isDerby) {
            log.info("Starting Derby...");
            
            // Derby reads derby.system.home when its engine starts, so this JVM-wide property must
            // be set before the server is created.
            System.setProperty("derby.system.home", derbyHome);
            
            InetAddress host = InetAddress.getByName(derbyBindHost);
            // A port value that is not a number throws NumberFormatException here, before any
            // server object exists.
            int port = Integer.parseInt(derbyPort);
            control = new NetworkServerControl(host, port, dbUser, dbPassword);
            // start returns without waiting for the server to be ready, which is why the polling
            // loop below is needed.
            control.start(null);
            
            log.info("Waiting for Derby to start...");
            // Wait for completion
            for (int i = 0; i < 60 && !isDerbyStarted(control); i++) {
                Thread.sleep(1000);
            }
            // A final ping after the loop decides the outcome. If it fails, start throws with the
            // host and port in the message.
            if (!isDerbyStarted(control)) {
                throw new Exception("The Derby instance on " + host + ":" + port + " did not start");
            }
            
            log.info("The Derby instance on " + host + ":" + port + " is started");
        }
    }
    
    public synchronized void stop() {
        if (isDerby) {
            log.info("Shutting down Derby...");
            try {
                control.shutdown();
                
                log.info("Waiting for Derby to shutdown...");
                // Wait for completion
                for (int i = 0; i < 60 && isDerbyStarted(control); i++) {
                    Thread.sleep(1000);
                }
                
                log.info("The Derby instance is shut down");
            }
            catch (Exception e) {
                // Errors are only logged, so stop never throws to its caller.
                log.error("Failed to shutdown Derby instance: " + e.toString());
            }
            // Cleared on both success and failure, so a later start always creates a new server
            // control.
            control = null;
        }
    }
    
    // Internal utility methods
    
    private boolean isDerbyStarted(NetworkServerControl control) {
        // ping throws when the server is unreachable. Any exception counts as "not started".
        boolean result = false;
        try {
            control.ping();
            result = true;
        }
        catch (Exception e) {
            // ignore -- boolean result will be false anyways
        }
        return result;
    }
}
