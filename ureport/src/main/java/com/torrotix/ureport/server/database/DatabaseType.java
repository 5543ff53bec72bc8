/*
 * Lists the database kinds the server can be configured to use.
 */
package com.torrotix.ureport.server.database;

public enum DatabaseType {
    derby,
    mysql,
    oracle,
    sqlserver
}
