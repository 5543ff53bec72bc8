/*
 * Checks that the dimension graph built from a fact table lists dimensions so that each referenced
 * dimension comes before those that reference it, even when the fact table names the outermost one
 * first.
 */
package com.torrotix.ureport.server.database;

import static org.junit.Assert.assertEquals;

import com.torrotix.ureport.Columns;
import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.DimensionGraphFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DimensionOrderTest {

    /**
     * Every test dimension gets a primary key named code plus one column that may reference
     * another dimension.
     */
    private static Columns columns(String name, Dimension dimension) {
        Columns columns = new Columns();
        columns.add(new DatabaseColumn("code", false, true, null));
        columns.add(new DatabaseColumn(name, false, false, dimension));
        return columns;
    }

    @Test
    public void nestedDimensionsAreFilledBeforeTheDimensionsThatReferenceThem() {
        Dimension country = new DatabaseDimension("1", "country", columns("label", null), false);
        Dimension region = new DatabaseDimension("2", "region", columns("country", country), false);
        Dimension store = new DatabaseDimension("3", "store", columns("region", region), false);
        // the table names the deepest dimension first; restored copies of a dimension are the same vertex
        Columns factColumns = new Columns();
        factColumns.add(new DatabaseColumn("store", false, false, store));
        factColumns.add(new DatabaseColumn("country", false, false,
                new DatabaseDimension("1", "country", columns("label", null), false)));
        DatabaseFactTable sales = new DatabaseFactTable("4", "sales", factColumns);

        List<Dimension> order = new ArrayList<Dimension>();
        new DimensionGraphFactory().createDimensionGraph(sales).addOrderedDataToList(order);
        assertEquals("country region store", order.get(0).getName() + " " + order.get(1).getName() + " "
                + order.get(2).getName());
        // Three and not four: the separately built country with the same ID and name is not listed
        // a second time.
        assertEquals(3, order.size());
    }
}
