/*
 * Serves one dimension as a sub-resource. A GET returns the dimension and GET /expanded returns
 * its expanded table. Both read the field filled by setDimension, which the collection locator
 * calls before handing this object over.
 */
package com.torrotix.ureport.web.rest.resources;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.ExpandedTable;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

public class DimensionResource {

    /**
     * Stays null until setDimension runs, so handlers depend on the locator having set it first.
     */
    private Dimension dimension;

    /**
     * Gets the dimension.
     *
     * @throws Exception
     */
    @GET
    @Produces(value = APPLICATION_JSON)
    public Dimension getDimension() throws Exception {
        return dimension;
    }

    /**
     * Gets the expanded dimension.
     *
     * @throws Exception
     */
    @GET
    @Path(value = "/expanded")
    @Produces(value = APPLICATION_JSON)
    public ExpandedTable getExpandedDimension() throws Exception {
        return dimension.getExpanded();
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

}
