/*
 * Serializes a RelatedFactTable to JSON for responses; reading is refused, so isReadable returns
 * false and readFrom throws. writeTo builds the object with toJSON and writes its text as UTF-8,
 * wrapping any JSON failure in a WebApplicationException.
 */
package com.torrotix.ureport.web.rest.providers;

import com.torrotix.commons.util.IO;
import com.torrotix.ureport.RelatedFactTable;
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
public class RelatedFactTableJSONProvider extends AbstractJSONProvider<RelatedFactTable> {

    @Override
    public JSONObject toJSON(RelatedFactTable relatedFactTable) 
            throws JSONException {
        JSONObject json = new JSONObject();
        // The column paths come from the link itself, while "related_table" and "display_name" are
        // the name and display name of the fact table it points to, so getRelatedFactTable must
        // not return null.
        put(json, "column", relatedFactTable.getColumnPath());
        put(json, "related_table", relatedFactTable.getRelatedFactTable().getName());
        put(json, "related_column", relatedFactTable.getRelatedColumnPath());
        put(json, "display_name", relatedFactTable.getRelatedFactTable().getDisplayName());
        return json;
    }
    
    public boolean isWriteable(Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType) {
        // Subclasses are accepted, and only type and subtype are compared, so media parameters
        // such as charset do not block a match.
        return RelatedFactTable.class.isAssignableFrom(type) &&
                (MediaType.APPLICATION_JSON_TYPE.getType().equals(mediaType.getType()) &&
                MediaType.APPLICATION_JSON_TYPE.getSubtype().equals(mediaType.getSubtype()));
    }

    @Override
    public void writeTo(RelatedFactTable factTable, Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> responseHeaders, OutputStream entityStream)
            throws IOException, WebApplicationException {
        try {
            JSONObject json = toJSON(factTable);
            
            IO.writeText(entityStream, json.toString(), "UTF-8");
        }
        catch (JSONException je) {
            // A WebApplicationException built from a cause carries a 500 response, which
            // UReportExceptionMapper returns as is.
            throw new WebApplicationException(je);
        }
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations,
            MediaType mediaType) {
        return false;
    }

    @Override
    public RelatedFactTable readFrom(Class<RelatedFactTable> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> requestHeaders, InputStream entityStream)
            throws IOException, WebApplicationException {
        throw new UnsupportedOperationException();
    }
}
