/*
 * Converts a QueryResultList to and from JSON for application/json bodies. writeTo serializes via
 * toJSON into an object with a "paging" block, a "columns" array of column names and a "results"
 * array holding one array per result, and writes it as UTF-8; readFrom parses the body text and
 * hands it to toObject. isWriteable reuses isReadable, so both directions accept the same types
 * and media types.
 */
package com.torrotix.ureport.web.rest.providers;

import com.torrotix.commons.util.IO;
import com.torrotix.ureport.QueryResult;
import com.torrotix.ureport.QueryResultColumn;
import com.torrotix.ureport.QueryResultList;
import com.torrotix.ureport.server.providers.AbstractJSONProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class QueryResultListJSONProvider 
    extends AbstractJSONProvider<QueryResultList> {

    public boolean isReadable(Class<?> type, Type genericType, 
            Annotation[] annotations, MediaType mediaType) {
        // Subclasses of QueryResultList match, and only type and subtype of the media type are
        // compared, so a charset parameter does not stop a match.
        return QueryResultList.class.isAssignableFrom(type) &&
            (MediaType.APPLICATION_JSON_TYPE.getType().equals(mediaType.getType()) &&
            MediaType.APPLICATION_JSON_TYPE.getSubtype().equals(mediaType.getSubtype()));
    }

    @Override
    public QueryResultList readFrom(Class<QueryResultList> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
            throws IOException, WebApplicationException {
        QueryResultList queryResultList;
        try {
            JSONObject json = new JSONObject(IO.readText(entityStream, "UTF-8"));
            queryResultList = toObject(json);
        } 
        catch (JSONException e) {
            // JSON parse errors surface as an IOException holding only the error text.
            throw new IOException("Error reading query result list from input: " + e.toString());
        }
        
        return queryResultList;
    }

    public boolean isWriteable(Class<?> type, Type genericType, 
            Annotation[] annotations, MediaType mediaType) {
        return isReadable(type, genericType, annotations, mediaType);
    }

    @Override
    public void writeTo(QueryResultList queryResultList, Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
            throws IOException, WebApplicationException {
        try {
            JSONObject json = toJSON(queryResultList);
            IO.writeText(entityStream, json.toString(), "UTF-8");
        } 
        catch (JSONException e) {
            throw new IOException("Error writing query result list to output: " + e.toString());
        }   
    }

    @Override
    public JSONObject toJSON(QueryResultList queryResultList) throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject jsonPaging = new JSONObject();
        List<QueryResultColumn> columns =
                queryResultList.getColumns();
        
        // Paging values are copied from the list as is; none of them is computed here.
        jsonPaging.put("page_size", queryResultList.getPageSize());
        jsonPaging.put("page", queryResultList.getPage());
        jsonPaging.put("pages", queryResultList.getTotalPages());
        jsonPaging.put("total_size", queryResultList.getTotalSize());
        json.put("paging", jsonPaging);
        
        JSONArray jsonColumnArray = new JSONArray();
        // Each result row below is built from the columns list read at the top, so a client pairs
        // row position i with columns[i] as long as getColumns returns the same order each time.
        for (QueryResultColumn column : queryResultList.getColumns()) {
            jsonColumnArray.put(column.getName());
        }
        json.put("columns", jsonColumnArray);
        JSONArray jsonResultArray = new JSONArray();
        for (QueryResult queryResult : queryResultList) {
            JSONArray jsonResult = new JSONArray();
            
            int columnIndex = 0;
            for (QueryResultColumn queryColumn : columns) {
                Object objValue = queryResult.getValue(queryColumn);
                // Every non-null value is turned into a string with String.valueOf, so a number 42
                // is sent as "42", not 42; a null becomes JSON null through JSONObject.NULL.
                String value = (objValue == null ? null : String.valueOf(objValue));
                
                // columnIndex places each value at its column's position, giving one entry per
                // column even when values are null.
                jsonResult.put(columnIndex++, 
                               (value == null)
                                   ? JSONObject.NULL
                                   : value);
            }
            jsonResultArray.put(jsonResult);
        }
        json.put("results", jsonResultArray);
        
        return json;
    }

    public QueryResultList toObject(JSONObject jsonQuery)
            throws JSONException {
        return null;
    }
}
