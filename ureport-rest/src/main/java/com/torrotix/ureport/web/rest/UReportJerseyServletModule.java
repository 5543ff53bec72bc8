package com.torrotix.ureport.web.rest;

import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.jersey.guice.JerseyServletModule;
import com.sun.jersey.guice.spi.container.servlet.GuiceContainer;
import com.torrotix.ureport.web.rest.resources.DimensionCollectionResource;
import com.torrotix.ureport.web.rest.resources.FactTableCollectionResource;
import com.torrotix.ureport.web.rest.resources.QueryResource;
import com.torrotix.ureport.web.rest.resources.ReportCollectionResource;
import com.torrotix.ureport.web.rest.resources.TableAndDimensionCollectionResource;

import java.util.Collections;

/**
 * Serves the REST API under {@code /rest/*} with Jersey; the providers of
 * {@code com.torrotix.ureport.web.rest} and {@code com.torrotix.ureport.server.providers} are found
 * by package scanning.
 */
public class UReportJerseyServletModule extends JerseyServletModule {
    
    @Override
    protected void configureServlets() {
        // Bound so that GuiceContainer creates these resources through Guice, with their
        // dependencies injected.
        bind(DimensionCollectionResource.class);
        bind(FactTableCollectionResource.class);
        bind(QueryResource.class);
        bind(ReportCollectionResource.class);
        bind(TableAndDimensionCollectionResource.class);
        
        // bound here, so that the container finds these bindings of the child injector
        bind(GuiceContainer.class);
        serve("/rest/*").with(GuiceContainer.class, Collections.singletonMap(
                PackagesResourceConfig.PROPERTY_PACKAGES,
                "com.torrotix.ureport.web.rest;com.torrotix.ureport.server.providers"));
    }
}
