/*
 * Base for browser implementations, holding the last launched URL and the two listeners that
 * subclasses notify. Subclasses override setStateEventListener to start initialization once the
 * listener is stored.
 */
package com.bellemex.internal.browser;

public abstract class WSInternalBrowser {

    protected String url;
    protected StateEventListener stateEventListener;
    protected NavigationEventListener navigationEventListener;

    public abstract void destroy();

    public abstract void launchUrl(String url);

    public void setNavigationEventListener(NavigationEventListener navigationEventListener) {
        this.navigationEventListener = navigationEventListener;
    }

    public void setStateEventListener(StateEventListener stateEventListener) {
        this.stateEventListener = stateEventListener;
    }
}
