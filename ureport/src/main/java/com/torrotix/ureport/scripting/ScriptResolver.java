package com.torrotix.ureport.scripting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Undefined;

/**
 * Class will resolve JavaScript embedded in text <br>
 * Javascript scripts are surrounded by a "${" and "}".
 */
public class ScriptResolver {
    /**
     * Matches "${...}", with the script in group 1. For example, "Hi ${name}!" gives "name". A
     * backslash-escaped "}" stays inside the script, and the script ends at the first unescaped
     * "}".
     */
    private static final String tokenPatternString =
            "[$][{]((?:[^\\\\}]++|\\\\[}]|\\\\(?![}]))*)[}]";
    static final Pattern tokenPattern = Pattern.compile(tokenPatternString, Pattern.DOTALL | Pattern.MULTILINE);

    private static final int MAX_TRIES = 100;
    private static final Logger log = Logger.getLogger(ScriptResolver.class);

    /**
     * Bindings are shared by every later script this resolver runs.
     */
    private final Map<String, Object> scriptContext = new HashMap<>();

    /**
     * Makes an object available to the scripts under the given name.
     */
    public void bind(final String nameBinding, final Object boundObject) {
        this.scriptContext.put(nameBinding, boundObject);
    }

    public void unbind(final String nameBinding) {
        this.scriptContext.remove(nameBinding);
    }

    public void unbindAll() {
        this.scriptContext.clear();
    }

    /**
     * Resolves the scripts in the source string. Resolution repeats until the
     * result string repeats, with at most 100 tries.
     * 
     * @param string A text containing scripts to resolve
     * @return resolved text
     */
    public String resolve(final String string) {
        String result = string;
        Matcher scriptMatcher = tokenPattern.matcher("");
        Set<String> history = new HashSet<String>();
        // Stops when the result is null, repeats an earlier string, or reaches 100 distinct
        // strings. Text without scripts stops after one pass. "${'${x}'}" gives "${x}" first, and
        // the next pass resolves x.
        while (result != null && history.add(result) && history.size() < MAX_TRIES) {
            try {
                scriptMatcher.reset(result);
                StringBuffer sb = new StringBuffer();

                while(scriptMatcher.find()) {
                    String script = scriptMatcher.group();
                    String scriptContent = scriptMatcher.group(1);
                    if (log.isTraceEnabled()) {
                        log.trace("resolve() found script: " + script);
                    }
                    // The token text is kept when evaluation fails, returns null or undefined, or
                    // returns its own content.
                    String value = script;
                    try {
                        // execute script and set value
                        String resolvedValue = evaluateScript(scriptContent);

                        // A script that yields its own content is treated as unresolved, so the
                        // token stays and the loop can end on a repeat.
                        if(resolvedValue != null && !scriptContent.equals(resolvedValue)) {
                            value = resolvedValue;
                        }
                    }
                    catch(RuntimeException e) {
                        // An error is logged and then ignored, so one bad script leaves only its
                        // own token untouched.
                        log.warn(e);
                    }

                    // quoteReplacement makes '$' and '\' in a result literal instead of group
                    // references.
                    scriptMatcher.appendReplacement(sb, Matcher.quoteReplacement(value));
                }

                scriptMatcher.appendTail(sb);
                result = sb.toString();
            }
            catch(StackOverflowError e) {
                if (log.isDebugEnabled()) {
                    log.debug(e, e);
                }
                throw new RuntimeException("Stack overflow matching during parameter resolution");
            }
        }

        // Reached only when the loop was cut off at 100 distinct strings.
        if (history.size() >= MAX_TRIES) {
            log.warn("Resolving " + string + " hit the max attempts. Ended at " + result);
        }

        return result;
    }

    /**
     * Evaluate the given string as a script and return the evaluated value.
     * 
     * @param script the string containing the script
     * @return The String value of the result. If the result is a "Undefined" value, return null.
     */
    public String evaluateScript(final String script) {
        try {
            // The shared bindings map is handed over as it is, not copied.
            Object evalVal = new JavascriptRunner().runScript(prepareScript(script), "script", scriptContext);
            if (evalVal == null) {
                return null;
            }
            else if (evalVal instanceof Undefined) {
                return null;
            }
            else {
                return String.valueOf(evalVal);
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Error processing script '" + script + "': " + e.toString(), e);
        }
    }

    /**
     * User can override this to prepare the script.
     * 
     * @param script script to prepare
     * @return prepared script to run
     */
    protected String prepareScript(final String script) {
        String preparedScript = script;
        if (preparedScript != null) {
            preparedScript = preparedScript.trim();
            // "1+1" becomes "1+1;". A null script stays null.
            if (!preparedScript.endsWith(";")) {
                preparedScript = preparedScript + ";";
            }
        }

        return preparedScript;
    }
}
