/*
 * Serializes a Column to JSON for responses; it cannot read columns, so isReadable refuses every
 * type and readFrom throws. writeTo builds the object with toJSON and writes its text as UTF-8,
 * while the put helper inherited from AbstractJSONProvider fills in each key.
 */
package com.torrotix.ureport.web.rest.providers;

import com.torrotix.commons.util.IO;
import com.torrotix.ureport.Column;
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

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class ColumnJSONProvider extends AbstractJSONProvider<Column> {

    public boolean isReadable(Class<?> type, Type genericType, 
            Annotation[] annotations, MediaType mediaType) {
        // columns are write-only
        return false;
    }
    
    @Override
    public Column readFrom(Class<Column> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> requestHeaders, InputStream entityStream)
            throws IOException, WebApplicationException {
        throw new UnsupportedOperationException();
    }

    public boolean isWriteable(Class<?> type, Type genericType, 
            Annotation[] annotations, MediaType mediaType) {
        // Subclasses of Column are accepted, and only type and subtype are compared, so parameters
        // are ignored: "application/json; charset=UTF-8" matches, while "text/json" does not.
        return Column.class.isAssignableFrom(type) &&
                (MediaType.APPLICATION_JSON_TYPE.getType().equals(mediaType.getType()) &&
                MediaType.APPLICATION_JSON_TYPE.getSubtype().equals(mediaType.getSubtype()));
    }

    @Override
    public void writeTo(Column column, Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> responseHeaders, OutputStream entityStream)
            throws IOException, WebApplicationException {
        try {
            JSONObject json = toJSON(column);
            
            IO.writeText(entityStream, json.toString(), "UTF-8");
        }
        catch (JSONException je) {
            // A JSON failure becomes a WebApplicationException, which carries a 500 response when
            // built from a cause and is returned as is by UReportExceptionMapper.
            throw new WebApplicationException(je);
        }
    }

    @Override
    public JSONObject toJSON(Column column) throws JSONException {
        JSONObject json = new JSONObject();
        put(json, "name", column.getName());
        put(json, "display_name", column.getDisplayName());
        put(json, "description", column.getDescription());
        put(json, "nullable", column.isNullable());
        put(json, "dimension", column.getDimension());
        // primaryKey is written only when true, so a client must treat a missing key as false.
        if (column.isPrimaryKey()) {
            put(json, "primaryKey", true);
        }
        return json;
    }
}
