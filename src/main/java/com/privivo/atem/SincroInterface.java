package com.privivo.atem;

/**
 * Callback for a finished sync. exito is true after a response with data, and false after a network
 * error or an answer without data.
 */
public interface SincroInterface {
    void onSincroCompleted(String accion, boolean exito);
}
