/*
 * Shows one report held in the shared app.informe and lets the user edit its text and address,
 * save it locally, delete its local copy, or POST it to the API. onCreateView first runs
 * ConfiguraVista, which decides whether the report is editable and which buttons appear, and
 * ConfiguraActivity, which sets the title. It then fills the address spinner from SQLite, either
 * directly or after an "direcciones" sync reports back through onSincroCompleted. onClick copies
 * the text and the chosen address into app.informe before saving, deleting or sending. Results
 * reach the next screen through app.mensaje and app.params flags rather than return values.
 */
package com.privivo.atem;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class InformeFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, SincroInterface {
    private Button btnEnviarInforme, btnGuardarInforme, btnEliminarInforme;
    private TextView tvEtiquetaDireccion;
    private EditText etTexto;

    private Spinner spDirecciones;
    AtemCliente cliente;

    private ArrayList<AtemDireccion> listDirecciones;
    AdapterDireccionesSpin adapter;

    AppSingleton app;
    private MainActivityInterface maInterface;

    JsonObjectRequest JSONrequest;
    StringRequest request;
    
    /**
     * Text form of the last POST parameters, filled inside getParams and shown in the connection
     * error message.
     */
    String parametros;

    @Override
    public void onSincroCompleted(String tipo, boolean exito) {
        // tipo and exito are ignored, so the spinner is rebuilt from the database even when the
        // sync failed.
        ConfiguraAdaptador();
        maInterface.showProgress(false, "informe");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_informe, container, false);

        app = AppSingleton.getInstance(getContext());

        btnEnviarInforme = v.findViewById(R.id.btnEnviarInforme);
        btnGuardarInforme = v.findViewById(R.id.btnGuardarInforme);
        btnEliminarInforme = v.findViewById(R.id.btnEliminarInforme);
        etTexto = v.findViewById(R.id.etTexto);

        tvEtiquetaDireccion = v.findViewById(R.id.tvEtiquetaDireccion);

        spDirecciones = v.findViewById(R.id.spDirecciones);

        ConfiguraVista(v);
        ConfiguraActivity();

        // ConfiguraVista must run first because it hides the spinner for potential clients, and a
        // hidden spinner skips the sync. Otherwise a sync runs only when addresses are not yet
        // synced and connection status is 0; in every other case the spinner is filled straight
        // from the local database.
        if (!app.params.direccionesSincronizados && app.connection.status == 0 &&spDirecciones.getVisibility()==View.VISIBLE) {
            maInterface.showProgress(true, "informe");
            app.sincro.sincroniza("direcciones", this, maInterface);
        } else
        {
            ConfiguraAdaptador();
        }

        return v;
    }

    private void ConfiguraAdaptador() {
        // For potential clients the spinner is GONE, so listDirecciones and adapter stay unset.
        if(spDirecciones.getVisibility()== View.GONE)
        {
            return;
        }
        listDirecciones = fillFromDb();

        adapter = new AdapterDireccionesSpin(listDirecciones,getContext());

        spDirecciones.setOnItemSelectedListener(this);
        spDirecciones.setAdapter(adapter);

        // Restores the report's saved address; if it is 0 or not in the list, the spinner keeps
        // its default first item. Example: ids 7, 12, 30 with direccion_id 12 select position 1.
        if(app.informe.direccion_id >0)
        {
            for (int i = 0; i < listDirecciones.size(); i++)
            {
                if (listDirecciones.get(i).id == app.informe.direccion_id)
                {
                    spDirecciones.setSelection(i);
                    break;
                }
            }
        }
    }

    private void ConfiguraActivity() {
        String title = "Nuevo informe";
        // An id of 0 marks a report that has never been stored; otherwise the title shows the
        // modification date if sent, or "Informe no enviado".
        if(app.informe.id !=0) {
            title = app.informe.enviado()?"Informe " + Utils.dateSpanish(app.informe.modificado):"Informe no enviado";
        }
        maInterface.setActivityTitle(title);
        maInterface.showIconSearch(false);
        maInterface.showMessage();
    }

    private void ConfiguraVista(View v) {

        etTexto .setText(app.informe.texto);
        // With no current client in the app, the report's own client is loaded from the database
        // by cliente_id.
        if(app.cliente ==null) {
            cliente = new AtemCliente();
            cliente.id = app.informe.cliente_id;
            cliente.loadFromDB(getContext());
        }
        else {
            cliente = app.cliente;
        }

        if (cliente.potencial) {
            spDirecciones.setVisibility(View.GONE);
            tvEtiquetaDireccion.setVisibility(View.GONE);
        }


        // Sent reports and reports of another agent are read-only: a null key listener blocks
        // typing but keeps the text visible, and the button layout stays hidden with no listeners
        // attached.
        if(app.informe.enviado() ||  app.informe.agente_id != app.usuario.agente_id )
        {
            etTexto.setKeyListener(null);
            spDirecciones.setEnabled(false);
        }
        else {
            ConstraintLayout lyLayoutBotones = v.findViewById(R.id.layoutBotones);
            lyLayoutBotones.setVisibility(View.VISIBLE);

            btnGuardarInforme.setVisibility(View.VISIBLE);
            btnGuardarInforme.setOnClickListener(this);
            etTexto.requestFocus();

            // Sending needs connection status 0, and the client must either not be potential or
            // already be sent.
            if (app.connection.status == 0 && (!cliente.potencial || cliente.enviado())) {
                btnEnviarInforme.setVisibility(View.VISIBLE);
                btnEnviarInforme.setOnClickListener(this);
            }

            // Delete is offered only for reports that already have an id.
            if(app.informe.id!=0) {
                btnEliminarInforme.setVisibility(View.VISIBLE);
                btnEliminarInforme.setOnClickListener(this);
            }
        }
    }

    public void onClick(View v) {
        int id = v.getId();

        // direccion_id stays 0 when the spinner is hidden or has no selection, and that 0 is
        // stored or sent as is.
        int direccion_id=0;
        if(spDirecciones.getVisibility()==View.VISIBLE) {
            // An empty spinner has no selected item
            AtemDireccion direccion = (AtemDireccion) spDirecciones.getSelectedItem();
            if (direccion != null) {
                direccion_id = direccion.id;
            }
        }

        if (id == R.id.btnEnviarInforme) {
            // Blank or whitespace-only text makes the click do nothing, with no message.
            if(etTexto.getText().toString().trim().isEmpty()) return;

            app.informe.texto = etTexto.getText().toString().trim();
            // Only the send path sets cliente_id from the shown client; saving keeps the report's
            // existing cliente_id.
            app.informe.cliente_id = cliente.id;
            app.informe.direccion_id = direccion_id;

            enviarInforme();
        } else if (id == R.id.btnGuardarInforme) {
            if(etTexto.getText().toString().trim().isEmpty()) return;

            app.informe.texto = etTexto.getText().toString().trim();
            app.informe.direccion_id = direccion_id;
            // Saving stamps the current time, and the message is displayed by the previous screen
            // after going back.
            app.informe.modificado =new Date();
            app.informe.saveTemp(getContext());
            app.mensaje = "Informe guardado";

            Utils.fragmentGoBack(getActivity(),true);
        } else if (id == R.id.btnEliminarInforme) {
            // Deletes the local copy of the current report without confirmation.
            app.informe.deleteTemp(getContext());
            app.mensaje = "Informe eliminado";
            Utils.fragmentGoBack(getActivity(),true);
        }
    }

    private void enviarInforme() {
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                maInterface.showProgress(false, "informe");
                // On success the local copy is removed and informesSincronizados is cleared, so
                // the list screen syncs again on its next creation.
                app.informe.deleteTemp(getContext());
                app.mensaje = "Informe enviado";
                app.params.informesSincronizados=false;
                Utils.fragmentGoBack(getActivity(),true);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                maInterface.showProgress(false, "informe");
                maInterface.showKeyboard(false,etTexto);
                // After a failure the send button is hidden for the rest of this view, so only
                // saving remains; the error text combines the URL and the parameters.
                btnEnviarInforme.setVisibility(View.GONE);

                maInterface.setConnectionError(error, request.getUrl() + "\n" + parametros);
            }
        };

        // getParams runs when Volley builds the request body, so the values are read from
        // app.informe at that moment, not when the request is created.
        request =  new StringRequest(Request.Method.POST,app.connection.urlApi+"/enviarInforme",responseListener,errorListener) {
            @Override
            protected Map<String,String> getParams()
            {
                Map<String,String> params = new HashMap<>();

                params.put("id",String.valueOf(app.usuario.id));
                params.put("token",app.usuario.token);
                params.put("cliente_id",Integer.toString(app.informe.cliente_id));
                params.put("direccion_id",Integer.toString(app.informe.direccion_id));
                params.put("texto",app.informe.texto);
                parametros = params.toString();

                return params;
            }
        };
        VolleySingleton.getInstance(getContext()).addToRequestQueue(request);
        request.setTag(this);

        maInterface.showProgress(true, "informe");
    }

    /**
     * Returns the client's non-deleted addresses and also replaces the listDirecciones field; a
     * null client gives an empty list. The cursor, database and helper are all closed before
     * returning.
     */
    private ArrayList<AtemDireccion> fillFromDb() {
        listDirecciones = new ArrayList<>();

        if(cliente==null) {
            return listDirecciones;
        }
        int cliente_id = cliente.id;

        ConexionSQLiteHelper conn = Utils.getDBconn(getContext());
        SQLiteDatabase db = conn.getReadableDatabase();

        // A cliente_id of 0 drops the client filter. Example: cliente_id 5 gives "... WHERE
        // eliminado is null AND cliente_id=5 ORDER BY comercial DESC, orden".
        String query = "SELECT * FROM Direcciones WHERE eliminado is null" + (cliente_id == 0 ? "" : " AND cliente_id=" + cliente_id) + " ORDER BY comercial DESC, orden";

        Cursor cursor = db.rawQuery(query, null);

        while (cursor.moveToNext()) {
            AtemDireccion direccion = new AtemDireccion();
            direccion.fillFromDB(cursor);

            listDirecciones.add(direccion);
        }
        cursor.close();
        db.close();
        conn.close();

        return listDirecciones;
    }

    /**
     * The selection is read in onClick instead of being tracked here.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // maInterface is set only when the host is MainActivity.
        if (context instanceof MainActivity) {
            this.maInterface = (MainActivityInterface) context;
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
        // Asks the sync to cancel work tied to this fragment and hides the progress shown under
        // the "informe" key.
        app.sincro.cancel(this);
        maInterface.showProgress(false, "informe");
    }

}
