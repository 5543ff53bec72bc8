/*
 * Creates a new ScriptResolver on every call with two objects bound, so scripts can refer to now
 * and DateTime.
 */
package com.torrotix.ureport.scripting;

import com.torrotix.ureport.scripting.bindings.DateTime;
import com.torrotix.ureport.scripting.bindings.DateTimeParser;

public class ScriptResolverFactory {
    public static ScriptResolver getDefaultScriptResolver() {
        ScriptResolver resolver = new ScriptResolver();

        resolver.bind("now", new DateTime());
        resolver.bind("DateTime", new DateTimeParser());
        return resolver;

    }

}
