/*
 * Turns any exception raised while handling a request into an HTTP response, logging it first.
 */
package com.torrotix.ureport.web.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;

/**
 * Default map to configure exception mappings.
 * <p>
 * Auto scanning should find this mapper 
 */
@Provider
public class UReportExceptionMapper implements ExceptionMapper<Exception> {

    private static final Logger log = Logger.getLogger(UReportExceptionMapper.class);
    
    public Response toResponse(Exception e) {
        // error(Object) logs only the exception's text; the stack trace goes to the debug level on
        // the next line.
        log.error(e);
        log.debug(e, e);
        if (e instanceof WebApplicationException) {
            // An exception that already carries a response keeps its own status and body; any
            // other becomes a 500 with the exception text as body.
            return ((WebApplicationException) e).getResponse();
        }
        return Response.serverError().entity(e.toString()).build();
    }
}
