package com.torrotix.ureport.scripting;

import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs JavaScript with Rhino. Bound Java objects are wrapped by {@link WrapperFactory}, so the
 * keys of a bound map read as its properties ({@code params.region}).
 */
public class JavascriptRunner {
    /**
     * One factory is shared by all runners. Each call enters and exits its own Context.
     */
    private static final WrapperContextFactory contextFactory = new WrapperContextFactory();
    
    /**
     * Run a script.
     * 
     * @param script the script source.
     * @param name the name of the script, used in error messages.
     * @param bindings the objects to make available to the script, by name.
     * @return the result of the script: the Java object for a wrapped Java result, else Rhino's value.
     */
    public Object runScript(String script, String name, Map<String, Object> bindings) {
        // The entered Context belongs to the current thread, so Context.exit in the finally block
        // must run on that same thread.
        Context context = contextFactory.enterContext();
        try {
            // A fresh standard scope on every call keeps globals set by one script out of the
            // next.
            Scriptable scope = context.initStandardObjects();
            for (Map.Entry<String, Object> binding : bindings.entrySet()) {
                ScriptableObject.putProperty(scope, binding.getKey(),
                        Context.javaToJS(binding.getValue(), scope));
            }
            // Line numbers in error messages count from 1.
            Object result = context.evaluateString(scope, script, name, 1, null);
            // Wrapped Java objects come back as themselves. JavaScript strings and numbers come
            // back as Rhino's own values.
            if (result instanceof org.mozilla.javascript.Wrapper) {
                result = ((org.mozilla.javascript.Wrapper) result).unwrap();
            }
            return result;
        }
        finally {
            Context.exit();
        }
    }
}
