/*
 * Checks the default script resolver. Each ${...} part is run as a script, with bound objects, now
 * and DateTime in reach, and its result replaces the part. A script that fails leaves its text as
 * written.
 */
package com.torrotix.ureport.scripting;

import static org.junit.Assert.assertEquals;

import com.torrotix.ureport.ReportParameters;

import java.time.LocalDate;

import org.junit.Test;

public class ScriptResolverTest {

    @Test
    public void scriptsReadBoundParametersAndDates() {
        ScriptResolver resolver = ScriptResolverFactory.getDefaultScriptResolver();
        ReportParameters params = new ReportParameters();
        params.put("region", "north");
        resolver.bind("params", params);
        assertEquals("region north", resolver.resolve("region ${params.region}"));
        assertEquals(LocalDate.now().minusDays(7).toString(), resolver.resolve("${now.plusDays(-7).format('yyyy-MM-dd')}"));
        // January 31 plus one month gives February 28 in 2026, because the day is clamped to the
        // end of the shorter month.
        assertEquals("2026-02-28", resolver.resolve("${DateTime.parse('2026-01-31', 'yyyy-MM-dd').plusMonths(1)"
                + ".format('yyyy-MM-dd')}"));
    }

    @Test
    public void aScriptThatFailsIsLeftAsWritten() {
        assertEquals("${nothing.here} and ${params.region}",
                ScriptResolverFactory.getDefaultScriptResolver().resolve("${nothing.here} and ${params.region}"));
    }
}
