/*
 * Serializes tables to JSON for responses and refuses to read them. toJSON writes the table's
 * descriptive fields, a "location" path built from its type and name, and a "columns" array whose
 * entries come from ColumnJSONProvider in the order the table returns its columns.
 */
package com.torrotix.ureport.web.rest.providers;

import com.torrotix.commons.util.IO;
import com.torrotix.ureport.Column;
import com.torrotix.ureport.Table;
import com.torrotix.ureport.server.providers.AbstractJSONProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class TableJSONProvider extends AbstractJSONProvider<Table> {

    public JSONObject toJSON(Table table) throws JSONException {
        final JSONObject json = new JSONObject();

        put(json, "type", table.getType());
        put(json, "name", table.getName());
        put(json, "display_name", table.getDisplayName());
        put(json, "description", table.getDescription());
        // The path is made by adding "s" to the type, so type "fact" and name "sales" give
        // "/rest/facts/sales".
        put(json, "location", "/rest/" + table.getType() + "s/" + table.getName());

        final JSONArray jsonColumns = new JSONArray();
        ColumnJSONProvider columnProvider = new ColumnJSONProvider();
        for (Column column : table.getColumns()) {
            JSONObject jsonColumn = columnProvider.toJSON(column);
            jsonColumns.put(jsonColumn);
        }
        // Written with JSONObject.put directly, so "columns" is always present, as an empty array
        // when the table has no columns.
        json.put("columns", jsonColumns);

        return json;
    }

    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Writable for Table and its subclasses when the media type is application/json, with any
        // parameters ignored.
        return Table.class.isAssignableFrom(type)
                && MediaType.APPLICATION_JSON_TYPE.getType().equals(mediaType.getType())
                && MediaType.APPLICATION_JSON_TYPE.getSubtype().equals(mediaType.getSubtype());
    }

    public void writeTo(Table factTable, Class<?> type, Type genericType, Annotation[] annotations,
            MediaType mediaType, MultivaluedMap<String, Object> responseHeaders, OutputStream entityStream)
            throws IOException, WebApplicationException {

        try {
            final JSONObject json = toJSON(factTable);
            IO.writeText(entityStream, json.toString(), "UTF-8");
        }
        catch (JSONException e) {
            // Unlike the report providers, a JSON error here is wrapped in a
            // WebApplicationException, not an IOException.
            throw new WebApplicationException(e);
        }
    }

    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Never readable, so JAX-RS does not select this provider for request bodies and readFrom
        // is not reached that way.
        return false;
    }

    public Table readFrom(Class<Table> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> requestHeaders, InputStream entityStream) throws IOException,
            WebApplicationException {
        throw new UnsupportedOperationException();
    }
}
