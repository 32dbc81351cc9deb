/*
 * Base for services that need the application, a reference fixed at construction.
 */
package com.fenralin.limecart.android.application;

public abstract class LimeCartService {
    protected final LimeCartApplication application;

    public LimeCartService(LimeCartApplication application) {
        this.application = application;
    }
}
