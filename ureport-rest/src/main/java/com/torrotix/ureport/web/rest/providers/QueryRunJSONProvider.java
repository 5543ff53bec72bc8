/*
 * Reads a query run request from a JSON body: the query itself is parsed by the server's
 * QueryJSONProvider, the values of criteria that name a parameter are collected into
 * ReportParameters, and the default script resolver is attached, all wrapped in a QueryRun.
 * isWriteable reuses isReadable, and writeTo serializes through toJSON. Parse errors turn into
 * IOException.
 */
package com.torrotix.ureport.web.rest.providers;

import com.torrotix.commons.util.IO;
import com.torrotix.ureport.Query;
import com.torrotix.ureport.ReportParameters;
import com.torrotix.ureport.criteria.Criteria;
import com.torrotix.ureport.scripting.ScriptResolver;
import com.torrotix.ureport.scripting.ScriptResolverFactory;
import com.torrotix.ureport.server.providers.AbstractJSONProvider;
import com.torrotix.ureport.server.providers.QueryJSONProvider;
import com.torrotix.ureport.web.rest.QueryRun;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * JSON provider for running queries.
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class QueryRunJSONProvider 
        extends AbstractJSONProvider<QueryRun> {

    public boolean isReadable(Class<?> type, Type genericType, 
            Annotation[] annotations, MediaType mediaType) {
        // Only type and subtype are compared, so "application/json; charset=UTF-8" is accepted as
        // well.
        return QueryRun.class.isAssignableFrom(type) &&
                (MediaType.APPLICATION_JSON_TYPE.getType().equals(mediaType.getType()) &&
                MediaType.APPLICATION_JSON_TYPE.getSubtype().equals(mediaType.getSubtype()));
    }

    @Override
    public QueryRun readFrom(Class<QueryRun> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
            throws IOException, WebApplicationException {
        QueryRun query;
        try {
            JSONObject json = new JSONObject(IO.readText(entityStream, "UTF-8"));
            query = toObject(json);
        } 
        catch (JSONException e) {
            // Only the JSONException's text survives in the message.
            throw new IOException("Error reading query from input: " + e.toString());
        }
        
        return query;
    }

    public boolean isWriteable(Class<?> type, Type genericType, 
            Annotation[] annotations, MediaType mediaType) {
        return isReadable(type, genericType, annotations, mediaType);
    }

    @Override
    public void writeTo(QueryRun query, Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
            throws IOException, WebApplicationException {
        try {
            JSONObject jsonQuery = toJSON(query);
            IO.writeText(entityStream, jsonQuery.toString(), "UTF-8");
        } 
        catch (JSONException e) {
            throw new IOException("Error writing query to output: " + e.toString());
        }   
    }

    @Override
    public JSONObject toJSON(QueryRun t) throws JSONException {
        return null;
    }

    public QueryRun toObject(JSONObject jsonQuery)
            throws JSONException {
        // A new QueryJSONProvider parses the same JSON object, so the criterion values read below
        // come from the parsed query, not from the raw JSON.
        Query query = new QueryJSONProvider().toObject(jsonQuery);
        
        ReportParameters params = readParameters(query, jsonQuery);
        // The resolver is not used here; QueryRun.getRunnableQuery binds the parameters into it
        // before the criteria are updated.
        ScriptResolver resolver = ScriptResolverFactory.getDefaultScriptResolver();
        
        return new QueryRun(query, params, resolver);
    }

    private ReportParameters readParameters(Query query, JSONObject jsonQuery) 
            throws JSONException {
        ReportParameters params = new ReportParameters();
        // optJSONArray yields null when "criteria" is absent or not an array, which gives an empty
        // parameter set.
        JSONArray jsonCriteria = jsonQuery.optJSONArray("criteria");
        if (jsonCriteria != null) {
            for (int i = 0; i < jsonCriteria.length(); i++) {
                JSONObject jsonSingleCriteria = jsonCriteria.getJSONObject(i);
                
                if (jsonSingleCriteria.has("paramName")) {
                    String paramName = jsonSingleCriteria.getString("paramName");
                    // The JSON entry and the parsed criterion are matched by index i, so this
                    // relies on the parsed query keeping one criterion per JSON entry in the same
                    // order; e.g. with criteria [{...}, {"paramName": "start", ...}] the parameter
                    // "start" gets the value of query.getCriteria().get(1).
                    Criteria criteria = query.getCriteria().get(i);
                    params.put(paramName, criteria.getValue());
                }
            }
        }
        return params;
    }
}
