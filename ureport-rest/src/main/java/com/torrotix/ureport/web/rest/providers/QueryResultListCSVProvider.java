/*
 * Writes a QueryResultList as CSV; reading CSV is not supported, so isReadable returns false and
 * readFrom throws. toCSV prints a header row of escaped column names, then one row per result with
 * values taken in the same column order, all through a UTF-8 PrintStream wrapping the response
 * stream. writeTo calls toCSV and rewraps any IOException with a message prefix.
 */
package com.torrotix.ureport.web.rest.providers;

import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.core.provider.AbstractMessageReaderWriterProvider;
import com.torrotix.commons.util.CSVUtil;
import com.torrotix.ureport.QueryResult;
import com.torrotix.ureport.QueryResultColumn;
import com.torrotix.ureport.QueryResultList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

@Provider
@Consumes(MediaTypes.TEXT_CSV)
@Produces(MediaTypes.TEXT_CSV)
public class QueryResultListCSVProvider 
    extends AbstractMessageReaderWriterProvider<QueryResultList> {

    public boolean isReadable(Class<?> type, Type genericType, 
            Annotation[] annotations, MediaType mediaType) {
        
        /*
         * Not implemented. 
         */
        return false;
    }

    @Override
    public QueryResultList readFrom(Class<QueryResultList> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
            throws IOException, WebApplicationException {
        
        throw new UnsupportedOperationException("CSV QueryResultList can not be read");
    }

    
    public boolean isWriteable(Class<?> type, Type genericType, 
            Annotation[] annotations, MediaType mediaType) {
        
        // The anonymous subclass captures QueryResultList as a Type, so the generic type declared
        // by the resource must be exactly QueryResultList for this writer to be chosen.
        GenericType<QueryResultList> typeToken = new GenericType<QueryResultList>() {};
        return QueryResultList.class.isAssignableFrom(type) &&
                (typeToken.getType().equals(genericType) &&

                MediaTypes.TEXT_CSV_TYPE.getType().equals(mediaType.getType()) &&
                MediaTypes.TEXT_CSV_TYPE.getSubtype().equals(mediaType.getSubtype()));
    }

    @Override
    public void writeTo(QueryResultList queryResultList, Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
            throws IOException, WebApplicationException {
        try {
            toCSV(queryResultList, entityStream);
        } 
        catch (IOException e) {
            // The new IOException carries only the original's text, not the original exception as
            // cause.
            throw new IOException("Error writing query result list to output: " 
                                    + e.toString());
        }   

    }
    
    public void toCSV(QueryResultList queryResultList, OutputStream output) 
            throws IOException {
        
        PrintStream printer = new PrintStream(output, false, "UTF-8");
        List<QueryResultColumn> columns = queryResultList.getColumns();    
        
        // The flag puts a comma before every value but the first, so three columns give three
        // values separated by two commas, with none leading or trailing.
        boolean leadWithComma = false;
        for (QueryResultColumn queryColumn : columns) {
            if (leadWithComma) {
                printer.print(',');
            }
            else {
                leadWithComma = true;
            }
            
            printer.print(CSVUtil.escapeValue(queryColumn.getName()));
        }
        // println ends each row with the platform line separator rather than a fixed CRLF.
        printer.println();
        
        for (QueryResult queryResult : queryResultList) {
            // The flag is reset for every row so each row starts without a comma.
            leadWithComma = false;
            for (QueryResultColumn queryColumn : columns) {
                Object objValue = queryResult.getValue(queryColumn);
                // A null value is written as an empty field, so null and an empty string look the
                // same in the output.
                String value = (objValue == null ? "" : String.valueOf(objValue));
                
                if (leadWithComma) {
                    printer.print(',');
                }
                else {
                    leadWithComma = true;
                }
                
                printer.print(CSVUtil.escapeValue(value));
            }
            printer.println();
        }
    }

    public QueryResultList toObject(InputStream csvInput)
            throws IOException {
        return null;
    }
}
