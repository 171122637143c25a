/*
 * Shows why the app is offline and lets the user retry. ConfiguraVista maps connection status 1 to
 * 4 to a message, and status 2 also hides the retry button. Reconecta first checks the local
 * network, then sets the API URL according to Wi-Fi and sends a GET to testConexion. Success
 * clears the connection error and pops this screen off the back stack; failure records the error
 * again. The details button shows the last stored error.
 */
package com.privivo.atem;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class ConexionFragment extends Fragment implements View.OnClickListener {

    AppSingleton app;
    private MainActivityInterface maInterface;
    Button btnConectar;
    Button btnDetalles;
    TextView tvTexto;
    JsonObjectRequest request;

    public ConexionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_conexion, container, false);
        app = AppSingleton.getInstance(getContext());

        btnConectar = view.findViewById(R.id.btnConectar);
        btnDetalles = view.findViewById(R.id.btnDetalles);
        btnConectar.setOnClickListener(this);
        btnDetalles.setOnClickListener(this);
        tvTexto = view.findViewById(R.id.tvTexto);
        ConfiguraVista(view);
        ConfiguraActivity();
        return view;
    }

    void ConfiguraVista(View view) {
        // Any status outside 1 to 4 leaves the layout's default text.
        if (app.connection.status == 1) {
            tvTexto.setText("No hay conexión a Internet." );
        }else if (app.connection.status == 2) {
            tvTexto.setText("Se ha iniciado la aplicación sin conexión a Internet. Reinicie la aplicacíon para recuperar la conexión." );
            btnConectar.setVisibility(View.GONE);
        } else if (app.connection.status == 3) {
            tvTexto.setText("El servidor no responde." );
        } else if (app.connection.status == 4) {
            tvTexto.setText("El servidor respondió con un error." );
        }
    }

    private void ConfiguraActivity() {
        maInterface.setActivityTitle("Sin conexión");
        maInterface.showIconSearch(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnConectar:
                Reconecta();
                break;
            case R.id.btnDetalles:
                maInterface.showError(app.connection.lastError.titulo, app.connection.lastError.mensaje, 2);
                break;
        }
    }

    public void Reconecta() {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                maInterface.setConnectionError(null, null);
                // Returns to the screen beneath this one.
                getFragmentManager().popBackStackImmediate();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                maInterface.showProgress(false,"conexion");
                // Reads the request field, which Reconecta has assigned before queueing, to report
                // the URL tried.
                maInterface.setConnectionError(error,request.getUrl());
            }
        };

        // Without a network no request is made: status becomes 1, the error is stored for the
        // details button and shown at once.
        if (!Utils.isNetworkConnected(getContext())) {
            app.connection.status = 1;
            app.connection.lastError = new AtemError(app.usuario.id, "No hay conexión a internet", null);
            maInterface.showProgress(false,"conexion");
            maInterface.showError("No hay conexión a Internet",null,0);
            return;
        }
        // Must run before the request is built, since its URL comes from app.connection.urlApi.
        app.connection.setUrl(Utils.isWifiConnected(getContext()));
        request = new JsonObjectRequest(Request.Method.GET,
                app.connection.urlApi + "/testConexion", null,  responseListener, errorListener);
        // Tags the request with this fragment so it can be matched for cancellation.
        request.setTag(this);
        VolleySingleton.getInstance(getContext()).addToRequestQueue(request);
        maInterface.showProgress(true,"conexion");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            maInterface = (MainActivityInterface)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (maInterface != null) {
            maInterface = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping asks app.sincro to cancel work for this fragment and hides this screen's
        // progress indicator.
        app.sincro.cancel(this);
        maInterface.showProgress(false, "conexion");
    }
}
