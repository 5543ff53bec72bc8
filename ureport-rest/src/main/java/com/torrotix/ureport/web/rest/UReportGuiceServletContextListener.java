/*
 * Supplies the Guice injector for the servlet context, built from the Jersey servlet module and,
 * when an embedded server instance exists, nested under that server's injector.
 */
package com.torrotix.ureport.web.rest;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.servlet.GuiceServletContextListener;
import com.torrotix.ureport.server.UReportServer;

public class UReportGuiceServletContextListener 
        extends GuiceServletContextListener {
    
    
    /**
     * Setup injector using parent from server if running embedded, otherwise use
     * the default.
     * 
     * @see com.google.inject.servlet.GuiceServletContextListener#getInjector()
     */
    @Override
    protected Injector getInjector() {
        Injector injector;
        
        UReportServer server = UReportServer.getInstance();
        if (server != null) {
            Injector serverInjector = server.getInjector();
            // As a child injector it sees the bindings of the server's injector, so REST resources
            // can use the objects the server has bound.
            injector = serverInjector.createChildInjector(new UReportJerseyServletModule());
        }
        else {
            injector = Guice.createInjector(new UReportJerseyServletModule());
        }
        
        return injector;
    }
}
