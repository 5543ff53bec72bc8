package com.torrotix.ureport.scripting;

import java.util.Map;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

/**
 * Wraps a Java object and allows for either java bean properties or map key/value pair access to the object from the
 * javascript.
 */
final class Wrapper extends NativeJavaObject {

    private static final long serialVersionUID = 1L;

    private final Object javaObject;

    /**
     * Constructor
     * @param scope see NativeJavaObject
     * @param javaObject see NativeJavaObject
     * @param staticType see NativeJavaObject
     */
    public Wrapper(final Scriptable scope, final Object javaObject, final Class<?> staticType) {
        super(scope, javaObject, staticType);
        this.javaObject = javaObject;
    }

    /**
     * Override the default getter to fall back to map.get if the property name is not a java bean property.
     * 
     * @see org.mozilla.javascript.NativeJavaObject#get(java.lang.String, org.mozilla.javascript.Scriptable)
     */
    @Override
    public Object get(final String name, final Scriptable start) {
        // Starts as NOT_FOUND so that a blocked getClass lookup can still fall through to the map.
        Object result = Scriptable.NOT_FOUND;

        // Don't pass getClass on to the underlying object.
        if(!"getClass".equals(name)) {
            result = super.get(name, start);
        }

        // The map is consulted only when the bean lookup found nothing. A null map value leaves
        // NOT_FOUND, so a key mapped to null reads the same as a missing key.
        if (Scriptable.NOT_FOUND.equals(result) && (this.javaObject instanceof Map<?, ?>)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>)this.javaObject;
            Object value = map.get(name);
            if (value != null) {
                result = value;
            }
        }

        return result;
    }
}
