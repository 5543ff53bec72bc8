/*
 * Serves GET /tablesAndDimensions. It merges every fact table and every dimension from the two
 * injected factories into one list of Table and sorts it with DisplayedComparator. It then returns
 * each entry, converted by TableJSONProvider, in a single JSON array.
 */
package com.torrotix.ureport.web.rest.resources;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.google.inject.Inject;
import com.torrotix.ureport.DimensionFactory;
import com.torrotix.ureport.DisplayedComparator;
import com.torrotix.ureport.FactTableFactory;
import com.torrotix.ureport.Table;
import com.torrotix.ureport.web.rest.providers.TableJSONProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;

@Path(value = "/tablesAndDimensions")
public class TableAndDimensionCollectionResource {

    private final FactTableFactory factTableFactory;
    private final DimensionFactory dimensionFactory;

    @Inject
    public TableAndDimensionCollectionResource(FactTableFactory factTableFactory,
                                               DimensionFactory dimensionFactory) {
        this.factTableFactory = factTableFactory;
        this.dimensionFactory = dimensionFactory;
    }

    /**
     * Gets a sorted collection of fact tables and dimensions.
     *
     * @throws Exception
     */
    @GET
    @Produces(value = APPLICATION_JSON)
    public Response getTablesAndDimensions()
        throws Exception {

        JSONArray jsonArray = new JSONArray();
        TableJSONProvider tableProvider = new TableJSONProvider();

        // Both kinds are gathered as Table so one sort and one converter handle them; an empty
        // pair of factories yields [].
        List<Table> tables = new ArrayList<Table>();
        tables.addAll(factTableFactory.getFactTables());
        tables.addAll(dimensionFactory.getDimensions());

        // Collections.sort is stable, so entries the comparator ranks equal keep fact tables ahead
        // of dimensions, in the factories' order.
        Collections.sort(tables, new DisplayedComparator());

        for (Table table : tables) {
            jsonArray.put(tableProvider.toJSON(table));
        }
        return Response.ok().entity(jsonArray).build();
    }

}
