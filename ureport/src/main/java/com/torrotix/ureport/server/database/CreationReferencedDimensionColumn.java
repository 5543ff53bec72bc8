/*
 * Pairs a path string with a column; both are set once in the constructor and only read
 * afterwards.
 */
package com.torrotix.ureport.server.database;

import com.torrotix.ureport.Column;

class CreationReferencedDimensionColumn {
    private final String path;
    private final Column column;

    CreationReferencedDimensionColumn(String path, Column column) {
        this.path = path;
        this.column = column;
    }

    String getPath() {
        return this.path;
    }

    Column getColumn() {
        return this.column;
    }
}
