/*
 * Signs the agent in, either online against the server's login endpoint or offline against
 * credentials kept on the device, then starts MainActivity and finishes itself. The button and an
 * automatic attempt in onCreate both go through tryLogin, which records the username and hash,
 * swaps the button for a progress bar, and then either queues a Volley GET or calls app.tryDbLogin
 * directly. The response listener stores the returned user and enters the app. The error listener
 * falls back to the device check only on a timeout or when there is no connection.
 */
package com.privivo.atem;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private EditText etUsuario;
    private EditText etPassword;
    private TextInputLayout tilUsuario;
    private TextInputLayout tilPassword;
    private ProgressBar progressBar;
    private Button loginButton;
    // The credentials of the last try, for the offline fallback when the server does not answer.
    private String usuarioLogin, hashLogin;

    AppSingleton app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        app = AppSingleton.getInstance(getApplicationContext());
        // The API base URL is chosen from whether wifi is connected, and this happens before any
        // request is built from urlApi.
        app.connection.setUrl(Utils.isWifiConnected(this));
        progressBar = findViewById(R.id.progressBar);
        loginButton = findViewById(R.id.login_button);
        etUsuario   = findViewById(R.id.username);
        etPassword  = findViewById(R.id.password);

        String username = app.getLastUsername();
        if (username != null) {
            etUsuario.setText(username);
            // With a known username the user only needs to type the password, so focus moves
            // there.
            etPassword.requestFocus();
        }

        // Si el último cierre ha sido reciente se intenta entrar con las credenciales guardadas
        if (app.cierreReciente()) {
            String password = app.getLastPassword();
            // The stored password is passed as the hash argument exactly as stored, while
            // loginClick hashes the typed text with SHA-256 first.
            if (password != null && username != null) tryLogin(username, password);
        }
    }

    /* Comprobación del botón */
    public void loginClick (View button) {
        // Both fields are checked before returning, so both errors can show at once. The password
        // is only tested for emptiness after trimming; it is hashed untrimmed, so surrounding
        // spaces become part of the hash.
        Boolean cancel = false;

        if (etUsuario.getText().toString().trim().isEmpty()) {
            etUsuario.setError("Valor requerido");
            cancel = true;
        }
        if (etPassword.getText().toString().trim().isEmpty()) {
            etPassword.setError("Valor requerido");
            cancel = true;
        }
        if (cancel) return;

        tryLogin(etUsuario.getText().toString().trim(), Utils.getSHA256(etPassword.getText().toString()));
    }
    private void enterApplication() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // finish() removes the login screen, so going back from MainActivity does not return to
        // it.
        this.finish();
    }

    private void tryLogin(String usuario, String hash) {
        usuarioLogin = usuario;
        hashLogin = hash;

        progressBar.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.GONE);

        if (Utils.isNetworkConnected(getApplicationContext())) {
            // Uri.encode escapes both values so that characters such as spaces or & do not break
            // the query string.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                    app.connection.urlApi + "/login?usuario=" + Uri.encode(usuario) + "&hash=" + Uri.encode(hash), null, listener, errorListener);
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
        } else {
            if (app.tryDbLogin(usuario, hash)) {
                enterApplication();
            } else {
                showLoginError("Acceso denegado",
                        "No hay conexión a Internet" + "\n\n" +
                        "Se ha tratado iniciar sin conexión pero las credenciales no coinciden con las almacenadas en el dispositivo.");
            }
        }
    }

    Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // The user is filled from the first object of the response's data array and saved
                // before the app is entered.
                JSONObject jsonData = response.optJSONArray("data").getJSONObject(0);
                app.usuario.fillFromJSON(jsonData);
                app.usuario.save();
                enterApplication();
            } catch (JSONException e) {
                // A malformed body ends in the same dialog path as other failures, which restores
                // the login button.
                showLoginError("Error", "mal JSON");
                e.printStackTrace();
            }
        }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Only a timeout or a missing connection triggers the device check with usuarioLogin
            // and hashLogin. Any other Volley error, for example an error HTTP status, is reported
            // as wrong credentials.
            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                // Sin respuesta del servidor: se intenta el acceso con las credenciales almacenadas
                if (app.tryDbLogin(usuarioLogin, hashLogin)) {
                    enterApplication();
                } else {
                    showLoginError("El servidor no responde", "Inténtelo un poco más tarde.");
                }
            } else {
                showLoginError("Acceso denegado", "Credenciales incorrectas");
            }
        }
    };

    /**
     * The OK handler is empty, so the dialog just closes. The method then undoes the swap that
     * tryLogin made, hiding the progress bar and showing the button again.
     */
    private void showLoginError(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
        progressBar.setVisibility(View.GONE);
        loginButton.setVisibility(View.VISIBLE);
    }
}
