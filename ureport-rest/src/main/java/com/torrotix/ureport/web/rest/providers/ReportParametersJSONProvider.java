/*
 * Converts report parameters to and from a JSON array of objects that each hold a "name" and a
 * "value", for JAX-RS request and response bodies. readFrom parses the body and passes it to
 * toObject. writeTo serializes through toJSONArray, because the single-object toJSON of the base
 * class is refused here. On reading, a value given as a JSON array becomes a List of strings, and
 * any other value is stored as Jettison parsed it.
 */
package com.torrotix.ureport.web.rest.providers;

import com.torrotix.commons.util.IO;
import com.torrotix.ureport.ReportParameters;
import com.torrotix.ureport.server.providers.AbstractJSONProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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
public class ReportParametersJSONProvider extends AbstractJSONProvider<ReportParameters> {

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Matches ReportParameters and its subclasses when the media type is application/json,
        // ignoring parameters such as charset.
        return ReportParameters.class.isAssignableFrom(type)
                && MediaType.APPLICATION_JSON_TYPE.getType().equals(mediaType.getType())
                && MediaType.APPLICATION_JSON_TYPE.getSubtype().equals(mediaType.getSubtype());
    }

    @Override
    public ReportParameters readFrom(Class<ReportParameters> type, Type genericType, Annotation[] annotations,
            MediaType mediaType, MultivaluedMap<String, String> requestHeaders, InputStream entityStream)
            throws IOException, WebApplicationException {

        try {
            // The body must be a top-level JSON array; a JSON object body makes the constructor
            // throw JSONException, which is reported as an IOException.
            final JSONArray jsonArray = new JSONArray(IO.readText(entityStream, "UTF-8"));
            return toObject(jsonArray);
        }
        catch (JSONException e) {
            throw new IOException("Error reading report parameters from input: " + e.toString());
        }
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return isReadable(type, genericType, annotations, mediaType);
    }

    @Override
    public void writeTo(ReportParameters parameters, Class<?> type, Type genericType, Annotation[] annotations,
            MediaType mediaType, MultivaluedMap<String, Object> responseHeaders, OutputStream entityStream)
            throws IOException, WebApplicationException {

        try {
            final JSONArray json = toJSONArray(parameters);
            IO.writeText(entityStream, json.toString(), "UTF-8");
        }
        catch (JSONException e) {
            throw new IOException("Error writing report parameters to output: " + e.toString());
        }
    }

    @Override
    public JSONObject toJSON(ReportParameters parameters) throws JSONException {
        // Parameters have no single-object form, so this always throws; callers use toJSONArray.
        throw new UnsupportedOperationException("Report parameters are converted to a JSON array."
                + " Use toJSONArray().");
    }

    public JSONArray toJSONArray(ReportParameters parameters) throws JSONException {
        final JSONArray jsonParams = new JSONArray();

        // A null parameters object yields an empty array "[]" instead of failing.
        if (parameters != null) {
            for (final Map.Entry<String, Object> entry : parameters.entrySet()) {
                final JSONObject jsonParam = new JSONObject();
                jsonParam.put("name", entry.getKey());

                // The name goes in through JSONObject.put directly, but the value goes through the
                // base class helper.
                put(jsonParam, "value", entry.getValue());

                jsonParams.put(jsonParam);
            }
        }
        return jsonParams;
    }

    public ReportParameters toObject(JSONArray jsonParams) throws JSONException {
        final ReportParameters parameters = new ReportParameters();

        if (jsonParams != null) {
            for (int i = 0; i < jsonParams.length(); i++) {
                final JSONObject jsonParam = jsonParams.getJSONObject(i);
                // Each entry must have both keys; Jettison's getString and get throw JSONException
                // for a missing key, which readFrom turns into an IOException.
                final String name = jsonParam.getString("name");
                Object value = jsonParam.get("value");

                // For example, {"name":"region","value":["east","west"]} is stored under "region"
                // as a List holding "east" and "west", while {"name":"year","value":2020} keeps
                // the parsed number.
                if (value instanceof JSONArray) {
                    // parameter value is an array of values
                    JSONArray jsonValues = (JSONArray) value;
                    List<String> valueList = new ArrayList<String>();
                    String[] valueArray = getStringArray(jsonValues);
                    Collections.addAll(valueList, valueArray);

                    value = valueList;
                }

                parameters.put(name, value);
            }
        }

        return parameters;
    }
}
