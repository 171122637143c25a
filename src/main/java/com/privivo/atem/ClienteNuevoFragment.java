/*
 * Edits a potential client held in the shared app.cliente. The form is filled from that client,
 * and the buttons shown depend on whether it was sent, whether the current agent may modify it and
 * the connection status. Save and send first copy the form back into app.cliente through
 * cargaCampos. Saving stores the client locally; sending posts it to the server and, on success,
 * gives it the id the server returns. Deleting removes the local copy, asking first when it has
 * reports or orders. The trade name is shown without surrounding parentheses but stored with them.
 */
package com.privivo.atem;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ClienteNuevoFragment extends Fragment implements View.OnClickListener {

    /**
     * Shared application state, set in onCreateView before ConfiguraVista and ConfiguraActivity
     * read app.cliente, app.usuario and app.connection.
     */
    AppSingleton app;
    private MainActivityInterface maInterface;
    private EditText etCNOMCOM;
    private EditText etCOBSCLI;
    private EditText etPOTENCIALDIRECCION;
    private EditText etPOTENCIALCONTACTO;
    private Button btnEnviarCliente;
    private Button btnGuardarCliente;
    private Button btnEliminarCliente;
    /**
     * Kept as a field so the error listener can report the URL of the failed request.
     */
    StringRequest request;
    /**
     * Filled only when Volley calls getParams, so it holds the last body built and is sent along
     * with connection errors.
     */
    String parametros;

    public ClienteNuevoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cliente_nuevo, container, false);
        // Must come before ConfiguraVista and ConfiguraActivity, which both dereference
        // app.cliente.
        app = AppSingleton.getInstance(getContext());

        btnEnviarCliente = view.findViewById(R.id.btnEnviarCliente);
        btnGuardarCliente = view.findViewById(R.id.btnGuardarCliente);
        btnEliminarCliente = view.findViewById(R.id.btnEliminarCliente);

        etCNOMCOM = view.findViewById(R.id.etCNOMCOM);
        etPOTENCIALDIRECCION = view.findViewById(R.id.etPOTENCIALDIRECCION);
        etPOTENCIALCONTACTO = view.findViewById(R.id.etPOTENCIALCONTACTO);
        etCOBSCLI = view.findViewById(R.id.etCOBSCLI);
        ConfiguraVista(view);
        ConfiguraActivity();
        return view;
    }

    private void ConfiguraActivity() {
        // A client with no trade name yet, such as the empty one created from the list's floating
        // button, gets the generic title.
        maInterface.setActivityTitle(app.cliente.nombreComercial == null ? "Nuevo cliente potencial" : app.cliente.nombreComercial);
        maInterface.showIconSearch(false);
        maInterface.showMessage();
    }

    private void ConfiguraVista(View view) {

        // The stored name is unwrapped for editing: "(Bar Sol)" is shown as "Bar Sol"; a null name
        // stays null.
        etCNOMCOM.setText(parentesis(app.cliente.nombreComercial, false));
        etCOBSCLI.setText(app.cliente.notas);
        etPOTENCIALDIRECCION.setText(app.cliente.potencialDireccion);
        etPOTENCIALCONTACTO.setText(app.cliente.potencialContacto);

        // Each button is made visible and given this listener only when its condition holds, so
        // onClick is reached only for buttons allowed here.
        if (!app.cliente.enviado() && app.cliente.puedeModificar(app.usuario.agente_id)) {
            btnGuardarCliente.setVisibility(View.VISIBLE);
            btnGuardarCliente.setOnClickListener(this);
        }
        // Sending additionally needs connection status 0, the same status ClientesFragment
        // requires before syncing.
        if (app.connection.status == 0 && !app.cliente.enviado() && app.cliente.puedeModificar(app.usuario.agente_id)){
            btnEnviarCliente.setVisibility(View.VISIBLE);
            btnEnviarCliente.setOnClickListener(this);
        }
        // Deleting needs a positive id and modify rights but not the unsent state, so a client
        // already sent can still be removed.
        if (app.cliente.id > 0 && app.cliente.puedeModificar(app.usuario.agente_id)){
            btnEliminarCliente.setVisibility(View.VISIBLE);
            btnEliminarCliente.setOnClickListener(this);
        }
    }

    /**
     * Stops at the first empty required field (name, then address), marks it with an error and
     * returns false with app.cliente untouched. Contact and notes may be empty.
     */
    private boolean cargaCampos(){
        if (etCNOMCOM.getText().toString().trim().isEmpty()) {
            etCNOMCOM.setError("Campo requerido");
            return false;
        }
        if (etPOTENCIALDIRECCION.getText().toString().trim().isEmpty()) {
            etPOTENCIALDIRECCION.setError("Campo requerido");
            return false;
        }
        // " Bar Sol " is stored as "(Bar Sol)"; nombreBuscar is derived from this wrapped form.
        app.cliente.nombreComercial = parentesis(etCNOMCOM.getText().toString(),true);
        app.cliente.nombreBuscar = Utils.lowerNoAccents(app.cliente.nombreComercial);
        app.cliente.potencialDireccion = etPOTENCIALDIRECCION.getText().toString().trim();
        app.cliente.potencialContacto = etPOTENCIALCONTACTO.getText().toString().trim();
        app.cliente.notas = etCOBSCLI.getText().toString().trim();
        // Every save or send assigns the client to the current agent and marks it as potential.
        app.cliente.agente_id = app.usuario.agente_id;
        app.cliente.potencial = true;
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnEnviarCliente:
                if(!cargaCampos()) return;
                enviarCliente();
                break;
            case R.id.btnGuardarCliente:
                if(!cargaCampos()) return;
                // Local save only. Clearing clientesSincronizados makes the client list sync again
                // the next time it opens while status is 0, and app.mensaje is shown by the next
                // screen's showMessage call.
                app.cliente.saveTemp(getContext());

                app.mensaje = "Cliente guardado";
                app.params.clientesSincronizados = false;
                Utils.fragmentGoBack(getActivity(), true);
                break;
            case R.id.btnEliminarCliente:
                // Delete skips cargaCampos, so unsaved edits in the form are ignored.
                if (app.cliente.tienePedidosInformes(getContext())) {
                    new AlertDialog.Builder(getContext())
                        .setTitle("Eliminar cliente")
                        .setMessage("¡Atención! Este cliente tiene informes o pedidos ascociados a él\nSi borra éste cliente, se borrarán también sus informes y pedidos.")
                        .setPositiveButton("BORRAR", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                eliminarCliente();
                            }
                        })
                        .setNegativeButton("CANCELAR", null)
                        .setIcon(R.drawable.ic_error_black)
                        .show();
                } else eliminarCliente();
                break;
        }
    }

    /**
     * Unlike save and send, it returns by opening the clients list instead of going back.
     */
    private void eliminarCliente() {
        app.cliente.deleteTemp(getContext(),true);
        app.mensaje = "Cliente eliminado";
        app.params.clientesSincronizados = false;
        maInterface.openFragment("clientes");
    }

    /**
     * Posts the user's id and token with the form fields. Progress is shown after queueing and
     * hidden by either listener or by onStop.
     */
    private void enviarCliente() {
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                maInterface.showProgress(false,"clienteNuevo");
                // The modification time is set to ten seconds before now.
                app.cliente.modificado = Utils.datePlusSeconds(new Date(),-10);
                app.cliente.nombre = app.cliente.nombreComercial;
                app.cliente.potencial = true;
                // The response body must be a plain integer, the new server id; anything else
                // makes Integer.parseInt throw NumberFormatException.
                app.cliente.setNewId(Integer.parseInt(response),getContext());

                app.mensaje = "Cliente enviado";
                app.params.clientesSincronizados = false;
                Utils.fragmentGoBack(getActivity(), true);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                maInterface.showKeyboard(false, etCNOMCOM);
                maInterface.showKeyboard(false, etCOBSCLI);
                // After a failure, the send button stays hidden for the rest of this view.
                btnEnviarCliente.setVisibility(View.GONE);
                maInterface.showProgress(false,"clienteNuevo");
                maInterface.setConnectionError(volleyError,request.getUrl() + "\n" + parametros);
            }
        };
        request = new StringRequest(Request.Method.POST,
                app.connection.urlApi +"/enviarCliente", responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the body, so it reads the values cargaCampos
                // has already written into app.cliente.
                Map<String, String> params = new HashMap<String, String>();
                params.put("id",String.valueOf(app.usuario.id));
                params.put("token",app.usuario.token);
                params.put("nombreComercial", app.cliente.nombreComercial);
                params.put("potencialContacto", app.cliente.potencialContacto);
                params.put("potencialDireccion", app.cliente.potencialDireccion);
                params.put("notas",app.cliente.notas);
                parametros = params.toString();
                return params;
            }
        };
        // The tag lets onStop cancel this request with cancelAll(this).
        request.setTag(this);
        VolleySingleton.getInstance(getContext()).addToRequestQueue(request);
        maInterface.showProgress(true,"clienteNuevo");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity host sets maInterface; with any other host it stays null, and the
        // first call in onCreateView would throw.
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
        // Cancels a pending send when the fragment stops, so neither listener runs afterwards.
        VolleySingleton.getInstance(getContext()).getRequestQueue().cancelAll(this);
        maInterface.showProgress(false,"clienteNuevo");
    }

    /**
     * Trims the text, then adds or removes at most one parenthesis at each end. For example,
     * "Sol)" with agregar true gives "(Sol)", "((Sol))" with false gives "(Sol)", and null returns
     * null.
     */
    private String parentesis(String texto, boolean agregar) {
        if (texto == null) return null;
        String resultado = texto.trim();
        if (agregar){
            if (!resultado.startsWith("(")) resultado = "(" + resultado;
            if (!resultado.endsWith(")")) resultado = resultado + ")";
        } else {
            if (resultado.startsWith("(")) resultado = resultado.substring(1);
            if (resultado.endsWith(")")) resultado = resultado.substring(0,resultado.length()-1);
        }
        return resultado;
    }
}
