package com.torrotix.ureport.server.database;

import com.torrotix.ureport.Column;
import com.torrotix.ureport.Columns;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Converts table names, column names and column paths to SQL identifiers.
 */
final class SQLNameConverter {
    
    private SQLNameConverter() {
    }
    
    /**
     * Convert a name or column path to its SQL identifier: upper case, with each character that
     * is not a letter, a digit or an underscore (such as the dots of a path) replaced by an
     * underscore; {@code product.category.code} becomes {@code PRODUCT_CATEGORY_CODE}.
     */
    static String convert(String name) {
        // A character outside A-Z, 0-9 and underscore after upper-casing becomes an underscore, so
        // "unit price" gives "UNIT_PRICE".
        return name.toUpperCase().replaceAll("[^A-Z0-9_]", "_");
    }
    
    /**
     * @return the SQL names of the columns for an insert statement, e.g. {@code A, B}.
     */
    static String convertColumnsForInsert(Columns columns) {
        List<String> names = new ArrayList<String>();
        for (Column column : columns) {
            names.add(convert(column.getName()));
        }
        return StringUtils.join(names, ", ");
    }
    
    /**
     * @return the assignments of the columns for an update statement, e.g. {@code A = ?, B = ?}.
     */
    static String convertColumnsForUpdate(Columns columns) {
        // Names from convert never contain a comma, so each comma marks a column boundary: "A, B"
        // gives "A = ?, B = ?".
        return convertColumnsForInsert(columns).replace(",", " = ?,") + " = ?";
    }
}
