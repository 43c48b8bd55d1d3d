/*
 * Single no-argument callback for signalling that an initialization has finished.
 */
package com.ixmedex;

public interface SdkInitializationCompletedListener {
    public void onInitializationFinished();
}
