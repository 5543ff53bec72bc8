/*
 * Parses a JSON table definition from a request body into a TableSchema and refuses to write one.
 * readFrom reads the table name, display name and description, then adds one column per entry of
 * the required "columns" array through createColumn, in array order. A column may name a
 * dimension, which is resolved through the configured DimensionFactory. An empty column list, an
 * unknown dimension or any JSON error stops parsing with an IOException.
 */
package com.torrotix.ureport.web.rest.providers;

import com.torrotix.commons.util.IO;
import com.torrotix.ureport.ColumnSchema;
import com.torrotix.ureport.Dimension;
import com.torrotix.ureport.DimensionFactory;
import com.torrotix.ureport.TableSchema;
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
public class TableSchemaJSONProvider extends AbstractJSONProvider<TableSchema> {

    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Uses equals, not isAssignableFrom, so only TableSchema itself is readable and subclasses
        // are not.
        return TableSchema.class.equals(type)
                && MediaType.APPLICATION_JSON_TYPE.getType().equals(mediaType.getType())
                && MediaType.APPLICATION_JSON_TYPE.getSubtype().equals(mediaType.getSubtype());
    }

    public TableSchema readFrom(Class<TableSchema> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                    MultivaluedMap<String, String> requestHeaders, InputStream entityStream) throws IOException,
                    WebApplicationException {

        try {
            final JSONObject jsonFactTable = new JSONObject(IO.readText(entityStream, "UTF-8"));

            // "name" and "columns" are required, since Jettison's getString and getJSONArray throw
            // JSONException for missing keys; the other fields are read through the optional
            // helper.
            final String name = jsonFactTable.getString("name");
            final String displayName = getString(jsonFactTable, "display_name");
            final String description = getString(jsonFactTable, "description");

            TableSchema schema = new TableSchema(name);
            schema.setDisplayName(displayName);
            schema.setDescription(description);

            final JSONArray jsonColumns = jsonFactTable.getJSONArray("columns");

            // An empty array such as "columns": [] is rejected here, so every returned schema has
            // at least one column.
            if (jsonColumns == null || jsonColumns.length() == 0) {
                throw new IOException("columns are required on table");
            }

            final UReportConfiguration config = UReportConfiguration.getInstance();
            final DimensionFactory dimensionFactory = config.getDimensionFactory();
            for (int columnIndex = 0; columnIndex < jsonColumns.length(); columnIndex++) {
                JSONObject jsonColumn = jsonColumns.getJSONObject(columnIndex);
                final String columnName = jsonColumn.getString("name");
                // optBoolean returns false when the key is missing or not a boolean, so columns
                // are non-nullable and not primary keys by default.
                final boolean nullable = jsonColumn.optBoolean("nullable");
                final boolean primaryKey = jsonColumn.optBoolean("primaryKey");
                final String columnDisplayName = getString(jsonColumn, "display_name");
                final String columnDescription = getString(jsonColumn, "description");

                Dimension dimension = null;

                final String dimensionName = getString(jsonColumn, "dimension");
                // A blank or absent dimension leaves the column without one; a named dimension
                // must exist, for example "geo" must be known to the DimensionFactory or parsing
                // stops.
                if (StringUtils.isNotBlank(dimensionName)) {
                    dimension = dimensionFactory.getDimension(dimensionName);
                    if (dimension == null) {
                        throw new IOException("Referenced dimension '" + dimensionName + "' not found");
                    }
                }

                // Columns are created in array order, and the display name and description are set
                // on each one after creation.
                final ColumnSchema columnSchema = schema.createColumn(columnName, nullable, primaryKey, dimension);

                columnSchema.setDisplayName(columnDisplayName);
                columnSchema.setDescription(columnDescription);
            }

            // If any column fails, the exception discards the partly built schema, so a caller
            // gets either a complete schema or none.
            return schema;
        }
        catch (JSONException e) {
            throw new IOException("Error reading table schema from input: " + e.toString());
        }
    }

    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Never writable, so JAX-RS does not use this provider for responses and writeTo is not
        // reached that way.
        return false;
    }

    public void writeTo(TableSchema schema, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> responseHeaders, OutputStream entityStream) throws IOException,
            WebApplicationException {
        throw new UnsupportedOperationException();
    }

    public JSONObject toJSON(TableSchema t) throws JSONException {
        throw new UnsupportedOperationException();
    }
}
