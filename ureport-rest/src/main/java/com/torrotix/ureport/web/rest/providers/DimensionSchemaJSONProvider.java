/*
 * Reads a dimension schema definition from a JSON request body; writing is not supported, so
 * isWriteable returns false and writeTo and toJSON throw. readFrom parses the whole body as UTF-8
 * text, builds the DimensionSchema from its top-level fields, then adds one column per entry of
 * the "columns" array, resolving any referenced dimension through the factory held by the global
 * UReportConfiguration. Any JSON error is rethrown as an IOException.
 */
package com.torrotix.ureport.web.rest.providers;

import com.torrotix.commons.util.IO;
import com.torrotix.ureport.ColumnSchema;
import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.DimensionFactory;
import com.torrotix.ureport.DimensionSchema;
import com.torrotix.ureport.UReportConfiguration;
import com.torrotix.ureport.server.providers.AbstractJSONProvider;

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

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class DimensionSchemaJSONProvider
        extends AbstractJSONProvider<DimensionSchema> {

    public boolean isReadable(Class<?> type, Type genericType, 
            Annotation[] annotations, MediaType mediaType) {
        // Uses equals rather than isAssignableFrom, so only DimensionSchema itself is read, never
        // a subclass; media parameters such as charset are ignored.
        return DimensionSchema.class.equals(type) &&
                (MediaType.APPLICATION_JSON_TYPE.getType().equals(mediaType.getType()) &&
                MediaType.APPLICATION_JSON_TYPE.getSubtype().equals(mediaType.getSubtype()));
    }

    @Override
    public DimensionSchema readFrom(Class<DimensionSchema> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> requestHeaders, InputStream entityStream)
            throws IOException, WebApplicationException {
        try {
            JSONObject jsonDimension =
                    new JSONObject(IO.readText(entityStream, "UTF-8"));
            // "name" and "mutable" are required: getString and getBoolean throw JSONException when
            // the key is missing, which ends up as the IOException below. Display name and
            // description go through the inherited getString helper.
            String name = jsonDimension.getString("name");
            String displayName = getString(jsonDimension, "display_name");
            String description = getString(jsonDimension, "description");
            boolean mutable = jsonDimension.getBoolean("mutable");
            DimensionSchema schema = new DimensionSchema(name, mutable);
            schema.setDisplayName(displayName);
            schema.setDescription(description);
            
            JSONArray jsonColumns = jsonDimension.getJSONArray("columns");
            // A definition with an empty column list is rejected, e.g. "columns": [] fails with
            // this message.
            if (jsonColumns == null || jsonColumns.length() == 0) {
                throw new IOException("columns are required on table");
            }
            UReportConfiguration config = UReportConfiguration.getInstance();
            DimensionFactory dimensionFactory = config.getDimensionFactory();
            for (int columnIndex = 0; columnIndex < jsonColumns.length(); columnIndex++) {
                JSONObject jsonColumn = jsonColumns.getJSONObject(columnIndex);
                String columnName = jsonColumn.getString("name");
                String columnDisplayName = getString(jsonColumn, "display_name");
                // optBoolean yields false when the key is absent, so a column is non-nullable and
                // outside the primary key unless the body says otherwise.
                boolean nullable = jsonColumn.optBoolean("nullable");
                boolean primaryKey = jsonColumn.optBoolean("primaryKey");
                String columnDescription = getString(jsonColumn, "description");
                Dimension dimension = null;
                
                String dimensionName = getString(jsonColumn, "dimension");
                // A missing or blank dimension name leaves the column without a dimension; a name
                // the factory does not know aborts the whole read, so no partial schema is
                // returned.
                if (StringUtils.isNotBlank(dimensionName)) {
                    dimension = dimensionFactory.getDimension(dimensionName);
                    if (dimension == null) {
                        throw new IOException("Referenced dimension '" 
                                                + dimensionName + "' not found");
                    }
                }
                ColumnSchema columnSchema = schema.createColumn(columnName, nullable, primaryKey,
                                                                dimension);
                columnSchema.setDisplayName(columnDisplayName);
                columnSchema.setDescription(columnDescription);
            }
            return schema;
        }
        catch (JSONException e) {
            // Only the JSONException's text survives in the IOException message; the exception
            // itself is not attached as cause.
            throw new IOException("Error reading table schema from input: " 
                                    + e.toString());
        }
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, 
            Annotation[] annotations, MediaType mediaType) {
        return false;
    }

    @Override
    public void writeTo(DimensionSchema schema, Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> responseHeaders, OutputStream entityStream)
            throws IOException, WebApplicationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public JSONObject toJSON(DimensionSchema t) throws JSONException {
        throw new UnsupportedOperationException();
    }
}
