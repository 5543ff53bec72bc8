/*
 * Replaces Rhino's default wrapping of Java objects with Wrapper. Wrapper withholds getClass and
 * falls back to map keys for names that are not bean properties.
 */
package com.torrotix.ureport.scripting;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

final class WrapperFactory extends WrapFactory {

    @Override
    @SuppressWarnings("rawtypes")
    public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class staticType) {
        return new Wrapper(scope, javaObject, staticType);
    }

}
