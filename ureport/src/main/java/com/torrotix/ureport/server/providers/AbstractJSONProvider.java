package com.torrotix.ureport.server.providers;

import com.sun.jersey.core.provider.AbstractMessageReaderWriterProvider;
import com.torrotix.ureport.Dimension;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Base of the providers that read and write objects as JSON.
 *
 * @param <T> the type of object read and written.
 */
public abstract class AbstractJSONProvider<T>
extends AbstractMessageReaderWriterProvider<T> {
    
    /**
     * Convert an object to JSON.
     * 
     * @param t the object to convert.
     * @return the JSON of the object.
     * @throws JSONException when the JSON can not be built.
     */
    public abstract JSONObject toJSON(T t) throws JSONException;
    
    
    /**
     * Put a value into a JSON object; a referenced dimension is written as its name, and a null
     * value leaves the key out.
     */
    protected void put(JSONObject json, String key, Object value) throws JSONException {
        // A dimension value is written as its name, not as a nested table.
        if (value instanceof Dimension) {
            value = ((Dimension) value).getName();
        }
        json.put(key, value);
    }
    
    
    /**
     * @return the string value of the key, or null when the key is absent or null.
     */
    protected String getString(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }
    
    
    /**
     * @return the values of the array as strings.
     */
    protected String[] getStringArray(JSONArray jsonArray) throws JSONException {
        // An empty array gives a zero-length result. Each element goes through
        // JSONArray.getString.
        String[] values = new String[jsonArray.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = jsonArray.getString(i);
        }
        return values;
    }
}
