/*
 * Makes Rhino contexts whose wrap factory is WrapperFactory, so Java objects reaching scripts get
 * Wrapper's access rules.
 */
package com.torrotix.ureport.scripting;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

final class WrapperContextFactory extends ContextFactory {
    @Override
    protected Context makeContext() {
        Context ctx = super.makeContext();
        ctx.setWrapFactory(new WrapperFactory());
        return ctx;
    }
}
