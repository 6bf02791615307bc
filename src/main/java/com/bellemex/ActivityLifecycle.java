/*
 * Declares the pause, resume and destroy hooks an implementer must provide.
 */
package com.bellemex;

public interface ActivityLifecycle {

    void pause();

    void resume();

    void destroy();
}
