package com.privivo.atem;

/**
 * Callback for a finished sync. reload is true after a response and false after a network error.
 */
public interface SincroInterface {
    void onSincroCompleted(String accion, boolean reload);
}
