package com.torrotix.ureport.server.database;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Names that can not be used for tables or columns: SQL reserved words of the supported
 * databases, and {@code ID}, the column every table holds already.
 */
final class ReservedWords {
    /**
     * Entries are upper case; isReserved upper-cases its input, so "id" and "Select" are reserved
     * too.
     */
    private static final Set<String> words = new HashSet<String>(Arrays.asList(
            "ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "BETWEEN", "BIGINT", "BOOLEAN",
            "BOTH", "BY", "CALL", "CASE", "CAST", "CHAR", "CHARACTER", "CHECK", "COLUMN",
            "COMMIT", "CONSTRAINT", "COUNT", "CREATE", "CROSS", "CURRENT", "CURRENT_DATE",
            "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURRENT_USER", "CURSOR", "DATABASE", "DATE",
            "DECIMAL", "DECLARE", "DEFAULT", "DELETE", "DESC", "DISTINCT", "DOUBLE", "DROP",
            "ELSE", "END", "ESCAPE", "EXCEPT", "EXISTS", "FALSE", "FETCH", "FLOAT", "FOR",
            "FOREIGN", "FROM", "FULL", "GRANT", "GROUP", "HAVING", "ID", "IN", "INDEX", "INNER",
            "INSERT", "INT", "INTEGER", "INTERSECT", "INTO", "IS", "JOIN", "KEY", "LEADING",
            "LEFT", "LIKE", "LIMIT", "MAX", "MIN", "NATURAL", "NOT", "NULL", "NUMBER", "NUMERIC",
            "OF", "OFFSET", "ON", "OR", "ORDER", "OUTER", "PRIMARY", "REAL", "REFERENCES",
            "RIGHT", "ROLLBACK", "ROW", "ROWNUM", "ROWS", "SCHEMA", "SELECT", "SESSION_USER",
            "SET", "SMALLINT", "SOME", "SUM", "SYSDATE", "SYSTEM_USER", "TABLE", "THEN", "TIME",
            "TIMESTAMP", "TO", "TOP", "TRAILING", "TRUE", "UNION", "UNIQUE", "UPDATE", "USER",
            "USING", "VALUES", "VARCHAR", "VIEW", "WHEN", "WHERE", "WITH"));
    
    private ReservedWords() {
    }
    
    /**
     * @return {@code true} when the name, in any case, is reserved.
     */
    static boolean isReserved(String name) {
        // A null name is never reserved.
        return name != null && words.contains(name.toUpperCase());
    }
}
