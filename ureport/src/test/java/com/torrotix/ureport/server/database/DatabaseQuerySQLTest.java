/*
 * Builds one query over a sales fact table that references a product dimension. It checks the SQL
 * each database type generates for a concatenation, a SUM, a descending order and a page.
 * Whitespace is collapsed to single spaces so the checks ignore line breaks.
 */
package com.torrotix.ureport.server.database;

import static org.junit.Assert.assertTrue;

import com.torrotix.ureport.AggregateFunction;
import com.torrotix.ureport.Columns;
import com.torrotix.ureport.OrderDirection;

import org.junit.Test;

public class DatabaseQuerySQLTest {

    private static DatabaseQuery query(DatabaseType type) {
        Columns productColumns = new Columns();
        productColumns.add(new DatabaseColumn("sku", false, true, null));
        productColumns.add(new DatabaseColumn("name", true, false, null));
        DatabaseDimension product = new DatabaseDimension("1", "product", productColumns, true);
        Columns salesColumns = new Columns();
        salesColumns.add(new DatabaseColumn("product", false, false, product));
        salesColumns.add(new DatabaseColumn("qty", false, false, null));
        salesColumns.add(new DatabaseColumn("region", true, false, null));
        DatabaseQuery query = new DatabaseQuery(new DatabaseFactTable("2", "sales", salesColumns), null, type);
        // The expression mixes a dimension path and a fact column with a string constant; the
        // product name is read through a join as T_1, fact columns as T_0.
        query.addQueryColumn("product.name + ' / ' + region");
        query.addQueryColumn("qty", AggregateFunction.SUM);
        query.orderBy("product.name + ' / ' + region", OrderDirection.DESC);
        // A page of 10 rows at page 3 gives offset 20, rows 21 to 30, in the expected SQL, so the
        // page number counts from 1.
        query.setPagination(10, 3);
        return query;
    }

    private static String sql(DatabaseType type) {
        return query(type).generateSQL().replaceAll("\\s+", " ");
    }

    private static void assertContains(String sql, String... parts) {
        for (String part : parts) {
            assertTrue(sql, sql.contains(part));
        }
    }

    @Test
    public void derbyCastsSumsAndConcatenationsAndFetchesAPage() {
        // Derby casts the concatenation to VARCHAR and the summed column to DECIMAL, and groups by
        // the whole cast expression rather than by its alias.
        assertContains(sql(DatabaseType.derby),
                "SELECT CAST(T_1.NAME || ' / ' || T_0.REGION AS VARCHAR(32672)) AS C_0, "
                + "SUM(CAST(T_0.QTY AS DECIMAL(31,6))) AS C_1",
                "FROM SALES T_0 JOIN PRODUCT T_1 ON T_1.ID = T_0.PRODUCT",
                "GROUP BY CAST(T_1.NAME || ' / ' || T_0.REGION AS VARCHAR(32672)) ORDER BY C_0 DESC",
                "OFFSET 20 ROWS FETCH FIRST 10 ROWS ONLY");
    }

    @Test
    public void otherDatabasesKeepTheirOwnSQL() {
        assertContains(sql(DatabaseType.mysql), "SELECT CONCAT(T_1.NAME, ' / ', T_0.REGION) AS C_0, SUM(T_0.QTY) AS C_1",
                "ORDER BY C_0 DESC LIMIT 10 OFFSET 20");
        // Oracle pages with a ROW_NUMBER window inside a subquery, filtered on that number, and
        // repeats the order outside.
        assertContains(sql(DatabaseType.oracle), "SELECT * FROM (SELECT T_1.NAME || ' / ' || T_0.REGION AS C_0, "
                + "SUM(T_0.QTY) AS C_1, ROW_NUMBER() OVER ( ORDER BY T_1.NAME || ' / ' || T_0.REGION DESC )",
                ") X WHERE X.UREPORT_RNUM BETWEEN 21 AND 30 ORDER BY C_0 DESC");
        assertContains(sql(DatabaseType.sqlserver), "T_1.NAME + ' / ' + T_0.REGION AS C_0");
        // The count query wraps the grouped query as a subquery, so it counts result groups rather
        // than fact rows.
        assertContains(query(DatabaseType.oracle).generateCountSQL().replaceAll("\\s+", " "),
                "SELECT COUNT(*) AS COUNT FROM (SELECT T_1.NAME || ' / ' || T_0.REGION AS C_0, SUM(T_0.QTY) AS C_1 FROM",
                "GROUP BY T_1.NAME || ' / ' || T_0.REGION ) X");
    }
}
