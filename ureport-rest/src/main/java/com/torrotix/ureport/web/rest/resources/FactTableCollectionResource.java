/*
 * Exposes the /tables REST collection of fact tables. A GET lists every fact table from the
 * injected FactTableFactory as a JSON array, and a POST passes a TableSchema from the body to the
 * factory to create one. The /{name} locator looks a table up by name. It either throws a 404 or
 * stores the table in the injected FactTableResource and returns it, so the request continues in
 * that object's handlers.
 */
package com.torrotix.ureport.web.rest.resources;

import static com.torrotix.ureport.web.rest.RestConstants.HEADER_ERROR_MESSAGE;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

import com.google.inject.Inject;
import com.torrotix.ureport.FactTable;
import com.torrotix.ureport.FactTableFactory;
import com.torrotix.ureport.TableSchema;
import com.torrotix.ureport.web.rest.providers.TableJSONProvider;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;

@Path(value = "/tables")
public class FactTableCollectionResource {

    private final FactTableFactory factTableFactory;

    private final FactTableResource factTableResource;

    @Inject
    public FactTableCollectionResource(FactTableFactory factTableFactory, FactTableResource factTableResource) {
        this.factTableFactory = factTableFactory;
        this.factTableResource = factTableResource;
    }

    /**
     * Gets a collection of fact tables.
     *
     * @throws Exception
     */
    @GET
    @Produces(value = APPLICATION_JSON)
    public Response getFactTables()
        throws Exception {

        JSONArray jsonArray = new JSONArray();
        // A new converter is used per request, and each fact table becomes one JSON object, so no
        // tables gives [].
        TableJSONProvider tableProvider = new TableJSONProvider();
        for (FactTable factTable : factTableFactory.getFactTables()) {
            jsonArray.put(tableProvider.toJSON(factTable));
        }
        return Response.ok().entity(jsonArray).build();
    }

    /**
     * Creates a new fact table.
     *
     * @throws Exception
     */
    @POST
    @Consumes(value = APPLICATION_JSON)
    @Produces(value = APPLICATION_JSON)
    public FactTable createFactTable(TableSchema tableSchema)
        throws Exception {
        // The schema is read from the JSON body, and the new table is returned as JSON.
        return factTableFactory.createFactTable(tableSchema);
    }

    /**
     * Returns the next level in the REST hierarchy for the given fact table.
     *
     * @param tableName
     *            the name of the fact table
     * @return the next level in the REST hierarchy
     */
    @Path(value = "/{name}")
    public FactTableResource getFactTable(@PathParam(value = "name") String tableName) {
        FactTable factTable = factTableFactory.getFactTable(tableName);

        // A null lookup means no table with that name. The 404 puts the message in the body and
        // the error header: for example, sales gives "Table not found for 'sales'". Throwing stops
        // the locator before any sub-resource method runs.
        if (factTable == null) {
            String message = "Table not found for '" + tableName + "'";
            Response response = Response.status(NOT_FOUND).entity(message).header(HEADER_ERROR_MESSAGE, message).build();
            throw new WebApplicationException(response);
        }

        // The table must be stored before returning, since every FactTableResource handler reads
        // it from its field.
        factTableResource.setFactTable(factTable);
        return factTableResource;
    }

}
