/*
 * Serves one fact table as a sub-resource reached through the /tables/{name} locator, which stores
 * the table via setFactTable before any handler runs. A GET returns the table, GET /expanded
 * returns its expanded form, and GET /related returns the tables it joins to as a JSON array. A
 * PUT turns a JSON array of flat objects into a ValuesList and inserts them as facts. Every
 * handler reads the same factTable field.
 */
package com.torrotix.ureport.web.rest.resources;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.torrotix.ureport.ExpandedTable;
import com.torrotix.ureport.FactTable;
import com.torrotix.ureport.RelatedFactTable;
import com.torrotix.ureport.Values;
import com.torrotix.ureport.ValuesList;
import com.torrotix.ureport.web.rest.providers.RelatedFactTableJSONProvider;

import java.util.Iterator;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class FactTableResource {

    private FactTable factTable;

    /**
     * Gets the fact table.
     *
     * @throws Exception
     */
    @GET
    @Produces(value = APPLICATION_JSON)
    public FactTable getFactTable()
        throws Exception {
        return factTable;
    }

    /**
     * Inserts facts into the fact table.
     *
     * @param jsonFacts
     *            the facts read from the request entity
     * @return the response to be sent back to the requester
     * @throws Exception
     */
    @PUT
    @Consumes(value = APPLICATION_JSON)
    public Response insertFacts(JSONArray jsonFacts)
        throws Exception {
        // Each array element becomes one Values entry; an empty array gives an empty list that is
        // still passed to createFacts.
        ValuesList factValuesList = new ValuesList();

        for (int jsonFactsIdx = 0; jsonFactsIdx < jsonFacts.length(); ++jsonFactsIdx) {
            // getJSONObject throws a JSONException if an element is not an object. Because the
            // list is built in full first, such an error aborts the request before any fact is
            // inserted.
            JSONObject jsonFact = jsonFacts.getJSONObject(jsonFactsIdx);
            Values factValues = new Values();

            Iterator<?> factNameIterator = jsonFact.keys();
            while (factNameIterator.hasNext()) {
                String factName = (String) factNameIterator.next();
                // getString turns the value into text, so {"qty":3,"region":"west"} becomes
                // qty="3" and region="west".
                String value = jsonFact.getString(factName);
                factValues.put(factName, value);
            }

            factValuesList.add(factValues);

        }

        // All rows go to the table in one call, only after every element has been parsed. The
        // reply is a bare 200 with no body.
        factTable.createFacts(factValuesList);
        return Response.ok().build();
    }

    /**
     * Gets an expanded fact table.
     *
     * @throws Exception
     */
    @GET
    @Path(value = "/expanded")
    @Produces(value = APPLICATION_JSON)
    public ExpandedTable getExpandedFactTable()
        throws Exception {
        return factTable.getExpanded();
    }

    /**
     * Gets the tables that this table joins to.
     *
     * @throws Exception
     */
    @GET
    @Path(value = "/related")
    @Produces(value = APPLICATION_JSON)
    public Response getRelatedFactTables()
        throws Exception {

        JSONArray jsonArray = new JSONArray();
        // Related tables use their own converter; a table with no related tables yields [].
        RelatedFactTableJSONProvider relatedTableProvider = new RelatedFactTableJSONProvider();
        for (RelatedFactTable relatedFactTable : factTable.getRelated()) {
            jsonArray.put(relatedTableProvider.toJSON(relatedFactTable));
        }
        return Response.ok().entity(jsonArray).build();
    }

    /**
     * Package-private, so only code in this package, such as the collection locator, sets the
     * table.
     */
    void setFactTable(FactTable factTable) {
        this.factTable = factTable;
    }

}
