/*
 * Database-layer column that adds nothing to its parent except making setTable callable within
 * this package.
 */
package com.torrotix.ureport.server.database;

import com.torrotix.ureport.AbstractColumn;
import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.Table;

public class DatabaseColumn extends AbstractColumn {

    DatabaseColumn(String name, boolean nullable, boolean primaryKey, Dimension dimension) {
        super(name, nullable, primaryKey, dimension);
    }

    /**
     * The override only delegates; declaring it in this package lets DatabaseDimension call the
     * protected method on its columns.
     */
    @Override
    protected void setTable(Table table) {
        super.setTable(table);
    }
}
