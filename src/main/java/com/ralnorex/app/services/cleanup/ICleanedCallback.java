/*
 * Listener that CleanerService calls once for each expired movie it removes.
 */
package com.ralnorex.app.services.cleanup;

public interface ICleanedCallback {
    void cleanUpdate();
}
