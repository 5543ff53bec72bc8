/*
 * Converts OutputConfig values to and from JSON request and response bodies for a JAX-RS server.
 * On input, readFrom reads the body as UTF-8 text, parses it and hands the object to toObject,
 * which picks the chart kind from the "type" key and builds a SingleSeriesChartOutputConfig. On
 * output, writeTo goes the other way through toJSON and singleSeriesGraphToJSON. The "type" string
 * written on output is the one parsed on input, so both directions depend on OutputConfigType
 * names.
 */
package com.torrotix.ureport.server.providers;

import com.torrotix.commons.util.IO;
import com.torrotix.ureport.output.OutputConfig;
import com.torrotix.ureport.output.SeriesChartType;
import com.torrotix.ureport.output.SingleSeriesChartOutputConfig;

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

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Provider
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})

public class OutputConfigJSONProvider
extends AbstractJSONProvider<OutputConfig> {
    
    public OutputConfigJSONProvider() {
        super();
    }
    
    
    // Matches on type and subtype only, so parameters are ignored: "application/json;
    // charset=UTF-8" is accepted, while "text/json" is not.
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return OutputConfig.class.isAssignableFrom(type)
                && MediaType.APPLICATION_JSON_TYPE.getType().equals(mediaType.getType())
                && MediaType.APPLICATION_JSON_TYPE.getSubtype().equals(mediaType.getSubtype());
    }
    
    
    /**
     *  Overrides AbstractJSONProvider's method
     */
    @Override
    public OutputConfig readFrom(Class<OutputConfig> type,
            Type genericType,
            Annotation[] annotations,
            MediaType mediaType,
            MultivaluedMap<String, String> requestHeaders,
            InputStream entityStream) throws IOException, WebApplicationException {
        try {
            // The whole body is read into memory before parsing. Malformed text or a missing
            // required key surfaces as JSONException and is rewrapped below, but an unknown "type"
            // name raises IllegalArgumentException from valueOf, which is not caught here.
            JSONObject json = new JSONObject(IO.readText(entityStream, "UTF-8"));
            return toObject(json);
        }
        catch (JSONException e) {
            throw new IOException("Error reading outputConfig from input: " + e.toString());
        }
    }

    
    // Writing is allowed under exactly the same class and media type rule as reading.
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return isReadable(type, genericType, annotations, mediaType);
    }
    
    
    /**
     *  Overrides AbstractJSONProvider's method
     */
    @Override
    public void writeTo(OutputConfig outputConfig,
            Class<?> type,
            Type genericType,
            Annotation[] annotations,
            MediaType mediaType,
            MultivaluedMap<String, Object> responseHeaders,
            OutputStream entityStream) throws IOException, WebApplicationException {
        try {
            JSONObject json = toJSON(outputConfig);
            IO.writeText(entityStream, json.toString(), "UTF-8");
        }
        catch (JSONException e) {
            throw new IOException("Error writing outputConfig to output: " + e.toString());
        }
    }

    
    @Override
    public JSONObject toJSON(OutputConfig outputConfig) throws JSONException {
        // Only the single-series chart form can be written; any other OutputConfig subclass raises
        // IllegalArgumentException.
        if (outputConfig instanceof SingleSeriesChartOutputConfig) {
            return singleSeriesGraphToJSON((SingleSeriesChartOutputConfig) outputConfig);
        }
        throw new IllegalArgumentException("Unsupported output config type: " + outputConfig.getClass().getName());
    }
    
    
    protected JSONObject singleSeriesGraphToJSON(SingleSeriesChartOutputConfig outputConfig) throws JSONException {
        JSONObject json = new JSONObject();
        // This string must be an OutputConfigType constant name, since toObject parses it back
        // with valueOf.
        json.put("type", outputConfig.getChartType().toOutputConfigType().toString());
        json.put("seriesName", outputConfig.getSeriesName());
        json.put("seriesColumn", outputConfig.getSeriesColumn());
        // The two optional fields are left out of the JSON when null rather than written.
        if (outputConfig.getSeriesCategoryColumn() != null) {
            json.put("seriesCategoryColumn", outputConfig.getSeriesCategoryColumn());
        }
        if (outputConfig.getDataName() != null) {
            json.put("dataName", outputConfig.getDataName());
        }
        json.put("dataColumn", outputConfig.getDataColumn());
        return json;
    }

    
    public OutputConfig toObject(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        // For example, {"type":"PIE_CHART",...} yields PIE_CHART, passes the switch, and is then
        // mapped to its chart type below.
        OutputConfigType type = OutputConfigType.valueOf(json.getString("type"));
        // The switch lists the accepted chart kinds; a constant that is not listed here is
        // rejected.
        switch (type) {
            case AREA_CHART:
            case AREASPLINE_CHART:
            case BAR_CHART:
            case COLUMN_CHART:
            case LINE_CHART:
            case PIE_CHART:
            case SCATTER_CHART:
            case SPLINE_CHART:
                break;
            default:
                throw new IllegalArgumentException("Unsupported output config type: " + type.toString());
        }
        
        SeriesChartType graphType = SeriesChartType.fromOutputConfigType(type);
        // seriesName, seriesColumn and dataColumn are required and are fetched with
        // json.getString, which throws JSONException when the key is absent; the two optional keys
        // go through the inherited getString helper instead.
        String seriesName = json.getString("seriesName");
        String seriesColumn = json.getString("seriesColumn");
        String seriesCategoryColumn = getString(json, "seriesCategoryColumn");
        String dataName = getString(json, "dataName");
        String dataColumn = json.getString("dataColumn");
        
        return new SingleSeriesChartOutputConfig(
                graphType,
                seriesName,
                seriesColumn,
                seriesCategoryColumn,
                dataName,
                dataColumn);
    }
    

}
