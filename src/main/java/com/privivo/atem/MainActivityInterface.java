/*
 * Defines the host calls a screen makes: opening screens by transition name, maps and dialer,
 * setting the title, toolbar icons, the progress overlay, queued messages, the keyboard, and error
 * display including Volley connection errors, all implemented by MainActivity.
 */
package com.privivo.atem;

import android.view.View;

import com.android.volley.VolleyError;

public interface MainActivityInterface {
    public void openFragment(String transicion);
    public void openMainFragment(String transicion);
    public void openMaps(String addressText);
    public void openPhone(String phone);
    public void setActivityTitle(String titulo);
    public void showIconConnection(boolean show);
    public void showIconSearch(boolean show);
    public void showProgress(boolean show, String requester);
    public void setMessage(String mensaje);
    public void showMessage();
    public void showKeyboard(boolean show, View view);
    public void showError(String title, String message, int errorType);
    public void setConnectionError(VolleyError error, String details);
}
