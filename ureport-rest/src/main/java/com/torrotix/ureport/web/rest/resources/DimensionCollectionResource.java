/*
 * Exposes the /dimensions REST collection. A GET lists every dimension from the injected
 * DimensionFactory as a JSON array, and a POST hands a DimensionSchema to the factory to build a
 * new dimension. The /{name} locator looks a dimension up by name. It either answers 404 or loads
 * the found dimension into the injected DimensionResource and returns it, so the request continues
 * in that object's handlers. Each successful lookup overwrites the dimension held by that same
 * injected instance.
 */
package com.torrotix.ureport.web.rest.resources;

import static com.torrotix.ureport.web.rest.RestConstants.HEADER_ERROR_MESSAGE;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

import com.google.inject.Inject;
import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.DimensionFactory;
import com.torrotix.ureport.DimensionSchema;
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

@Path(value = "/dimensions")
public class DimensionCollectionResource {

    private final DimensionFactory dimensionFactory;

    private final DimensionResource dimensionResource;

    @Inject
    public DimensionCollectionResource(DimensionFactory dimensionFactory,
                                       DimensionResource dimensionResource) {
        this.dimensionFactory = dimensionFactory;
        this.dimensionResource = dimensionResource;
    }

    /**
     * Gets a collection of dimensions.
     *
     * @throws Exception
     */
    @GET
    @Produces(value = APPLICATION_JSON)
    public Response getDimensions()
        throws Exception {

        JSONArray array = new JSONArray();
        // A new converter is built for each request, and each dimension is appended as one JSON
        // object, so a factory with no dimensions yields an empty array [].
        TableJSONProvider provider = new TableJSONProvider();
        for (Dimension dimension : dimensionFactory.getDimensions()) {
            array.put(provider.toJSON(dimension));
        }
        return Response.ok().entity(array).build();
    }

    /**
     * Creates a new dimension.
     *
     * @throws Exception
     */
    @POST
    @Consumes(value = APPLICATION_JSON)
    @Produces(value = APPLICATION_JSON)
    public Dimension createDimension(DimensionSchema dimensionSchema)
        throws Exception {
        // The schema is read from the JSON request body by an entity provider before this runs,
        // and the created dimension is written back as JSON.
        return dimensionFactory.createDimension(dimensionSchema);
    }

    /**
     * Returns the next level in the REST hierarchy for the given dimension.
     *
     * @param dimensionName
     *            the name of the dimension
     * @return the next level in the REST hierarchy
     */
    @Path(value = "/{name}")
    public DimensionResource getDimension(@PathParam(value = "name") String dimensionName) {
        Dimension dimension = dimensionFactory.getDimension(dimensionName);

        // A null from the factory means the name is unknown. The 404 carries the message as both
        // body and error header: for example, name time gives "Table not found for 'time'".
        // Throwing here ends the locator, so no DimensionResource handler runs.
        if (dimension == null) {
            String message = "Table not found for '" + dimensionName + "'";
            Response response = Response.status(NOT_FOUND).entity(message).header(HEADER_ERROR_MESSAGE, message).build();
            throw new WebApplicationException(response);
        }

        // This must happen before returning, because every DimensionResource handler reads the
        // dimension from this field.
        dimensionResource.setDimension(dimension);
        return dimensionResource;


    }
}
