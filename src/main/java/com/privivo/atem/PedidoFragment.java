/*
 * Shows and edits the order held in app.pedido: its client, delivery address, notes, totals and
 * line items, with buttons to save it locally, delete it or post it to the server. onCreateView
 * binds the views and decides which controls appear from the order's state. It then fills the item
 * list from memory while editing, or after syncing order details when they are unsynced and the
 * connection status is 0. onSincroCompleted resumes that path. Item taps and the add button set
 * app.detalle and app.pedido.editando before opening another fragment. onAttach sets maInterface
 * only when the host is a MainActivity, and the other methods call it directly.
 */
package com.privivo.atem;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PedidoFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, SincroInterface {

    AppSingleton app;
    AtemCliente cliente;

    private TextView tvCNOMCOM;
    private TextView tvEnviado;
    private TextView tvNumProductos;
    private TextView tvTotalProductos;
    private TextView tvEtiquetaNotas;
    private EditText etNotas;
    private ImageView ivNotas;
    private Button btnEliminarPedido;
    private Button btnEnviarPedido;
    private Button btnGuardarPedido;

    private Spinner spDirecciones;
    private RecyclerView rvDetallesPedido;
    private ConstraintLayout lyNoItems;
    private MainActivityInterface maInterface;
    private FloatingActionButton fab;
    private AdapterDetallesPedido adapter;
    private ArrayList<AtemDireccion> listDirecciones;
    AdapterDireccionesSpin adapterDir;
    /**
     * Passed to AdapterDireccionesSpin: 1 when ConfiguraVista locks the order, 0 otherwise, so
     * ConfiguraVista has to run before ConfiguraAdaptador builds that adapter.
     */
    int spDireccionesModo = 0;

    JsonObjectRequest request;
    StringRequest srequest;
    /**
     * Text form of the last POST parameters, written inside getParams and shown with the URL by
     * the send error listener.
     */
    String parametros;

    /**
     * Runs whether or not the sync succeeded; either way it hides the progress and reloads the
     * items from the local database, so after a failed sync the locally stored details are shown.
     */
    @Override
    public void onSincroCompleted(String tabla, boolean exito) {

        maInterface.showProgress(false, "pedido");
        ConfiguraAdaptador(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_pedido, container, false);

        app = AppSingleton.getInstance(getContext());
        fab = view.findViewById(R.id.fabNuevoDetalle);
        tvCNOMCOM = view.findViewById(R.id.CNOMCOM);
        tvEnviado = view.findViewById(R.id.enviado);
        tvNumProductos = view.findViewById(R.id.fp_numproductos);
        tvTotalProductos = view.findViewById(R.id.totalProductos);
        tvEtiquetaNotas = view.findViewById(R.id.tvEtiquetaNotas);
        etNotas = view.findViewById(R.id.etNotas);
        ivNotas = view.findViewById(R.id.ivNotas);
        lyNoItems = view.findViewById(R.id.lyNoItems);
        spDirecciones = view.findViewById(R.id.spDirecciones);
        btnEliminarPedido = view.findViewById(R.id.btnEliminarPedido);
        btnEnviarPedido = view.findViewById(R.id.btnEnviarPedido);
        btnGuardarPedido = view.findViewById(R.id.btnGuardarPedido);
        rvDetallesPedido = view.findViewById(R.id.rvDetallesPedido);
        rvDetallesPedido.setLayoutManager(new LinearLayoutManager(getContext()));

        // ConfiguraVista runs first so that spDireccionesModo and the fab visibility are settled
        // before the adapters and the empty-cart hint are built.
        ConfiguraVista(view);

        ConfiguraActivity();

        // While editing, app.pedido.detalles holds changes made in the article screens that are
        // not stored yet, so reloading from the database would drop them.
        if (app.pedido.editando) {
            ConfiguraAdaptador(false);
        }
        else {
            // A sync starts only with connection status 0 and unsynced details; otherwise the
            // items come straight from the local database.
            if (!app.params.detallesSincronizados && app.connection.status == 0) {
                maInterface.showProgress(true, "pedido");
                app.sincro.sincroniza("detallesPedido", this, maInterface);
            } else
                ConfiguraAdaptador(true);
        }

        return view;
    }

    private void ConfiguraVista(final View view) {

        // Without a selected client, the order's client is loaded from the local database by its
        // cliente_id.
        if (app.cliente == null) {
            cliente = new AtemCliente();
            cliente.id = app.pedido.cliente_id;
            cliente.loadFromDB(getContext());
        } else
            cliente = app.cliente;

        // Potential clients get no address picker; with the spinner hidden, ConfiguraAdaptador
        // skips address loading and onClick stores address 0.
        if (cliente.potencial)
            spDirecciones.setVisibility(View.GONE);

        // The order is editable only when it is not sent and belongs to the logged-in agent;
        // otherwise every action is hidden and the notes become read-only.
        if (!app.pedido.enviado() && app.pedido.agente_id == app.usuario.agente_id) {

            // An order with no products can't be sent, saved or deleted yet; the fab stays so
            // items can be added.
            if (app.pedido.numProductos == 0) {
                btnEnviarPedido.setVisibility(View.GONE);
                btnEliminarPedido.setVisibility(View.GONE);
                btnGuardarPedido.setVisibility(View.GONE);
            }

            // Id 0 marks an order never stored, so there is nothing to delete.
            if (app.pedido.id == 0) {
                btnEliminarPedido.setVisibility(View.GONE);
            }

            // Sending needs connection status 0 and a client that has itself been sent.
            if (app.connection.status != 0 || !cliente.enviado())
                btnEnviarPedido.setVisibility(View.GONE);

            // Notes that already have text are shown at once; the notes label toggles the field in
            // onClick.
            if (app.pedido.notas != null && !app.pedido.notas.isEmpty())
                etNotas.setVisibility(View.VISIBLE);

        } else {

            btnEnviarPedido.setVisibility(View.GONE);
            btnEliminarPedido.setVisibility(View.GONE);
            btnGuardarPedido.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
            tvEtiquetaNotas.setVisibility(View.GONE);
            ivNotas.setVisibility(View.GONE);

            if (app.pedido.notas != null && !app.pedido.notas.isEmpty()) {
                // Without a key listener the field still displays the notes but can't be typed
                // into.
                etNotas.setKeyListener(null);
                etNotas.setVisibility(View.VISIBLE);
                etNotas.setBackgroundColor(getResources().getColor(R.color.panel));
                etNotas.setTextColor(getResources().getColor(R.color.secondaryTextColor));
            }

            spDirecciones.setEnabled(false);
            spDirecciones.setBackgroundColor(getResources().getColor(R.color.panel));
            spDireccionesModo = 1;
        }

        // A hidden control gets no listener, so onClick is only reached by the actions allowed
        // above.
        if (fab.getVisibility() != View.GONE)
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // editando makes onCreateView keep the in-memory items when this screen is
                    // shown again; clearing app.detalle leaves no earlier line selected.
                    app.pedido.editando = true;
                    app.detalle = null;
                    maInterface.openFragment("articulos");
                }
            });

        if (btnEliminarPedido.getVisibility() != View.GONE)
            btnEliminarPedido.setOnClickListener(this);

        if (btnEnviarPedido.getVisibility() != View.GONE)
            btnEnviarPedido.setOnClickListener(this);

        if (btnGuardarPedido.getVisibility() != View.GONE)
            btnGuardarPedido.setOnClickListener(this);

        if (tvEtiquetaNotas.getVisibility() != View.GONE)
            tvEtiquetaNotas.setOnClickListener(this);

        // Status label: sent, new when the id is 0, or stored but not sent.
        if (app.pedido.enviado())
            tvEnviado.setText("Enviado");
        else
            if (app.pedido.id == 0)
                tvEnviado.setText("Nuevo pedido");
            else
                tvEnviado.setText("[No enviado]");
        
        tvCNOMCOM.setText(app.pedido.cliente);
        tvNumProductos.setText(String.valueOf(app.pedido.numProductos));
        tvTotalProductos.setText(Utils.floatSpanish(app.pedido.totalProductos) + " €");
        etNotas.setText(app.pedido.notas);
    }

    private void ConfiguraActivity() {

        // A cliente_id of 0 means the order has no client, and the title tells the user to delete
        // it.
        maInterface.setActivityTitle(app.pedido.cliente_id == 0 ? "¡PEDIDO HUÉRFANO! Debe eliminarlo" : "Pedido");
        maInterface.showIconSearch(false);
        maInterface.showMessage();
    }

    /**
     * Rebuilds the item list, the empty-cart panel and, when the spinner is visible, the address
     * choices; recargarDesdeDB false keeps app.pedido.detalles exactly as they are in memory.
     */
    private void ConfiguraAdaptador(boolean recargarDesdeDB) {

        if (recargarDesdeDB)
            app.pedido.fillDetallesFromDB(getContext());

        adapter = new AdapterDetallesPedido(app.pedido.detalles, getContext());

        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // The tapped row's adapter position indexes app.pedido.detalles directly,
                    // because the adapter was built on that same list.
                    app.detalle = app.pedido.detalles.get(rvDetallesPedido.getChildAdapterPosition(v));
                    app.pedido.editando = true;
                    maInterface.openFragment("articulo");
            }
        });

        rvDetallesPedido.setAdapter(adapter);

        // The hint about the + button appears only when the fab is visible, that is, when the
        // order is editable.
        setNoItems(app.pedido.detalles.size() == 0,
                "La cesta está vacía",
                fab.getVisibility() == View.VISIBLE ? "Utilice el botón + para añadir artículos al pedido" : "",
                R.drawable.ic_carrito_white);

        if (spDirecciones.getVisibility() == View.GONE)
            return;

        listDirecciones = fillDirsFromDb();

        adapterDir = new AdapterDireccionesSpin(listDirecciones, getContext(), spDireccionesModo);
        spDirecciones.setOnItemSelectedListener(this);

        spDirecciones.setAdapter(adapterDir);

        // The saved address is preselected by id; with id 0 or no matching row the spinner keeps
        // its default first position.
        if (app.pedido.direccion_id > 0)
            for (int i = 0;i < listDirecciones.size();i++) {
                if (listDirecciones.get(i).id == app.pedido.direccion_id) {
                    spDirecciones.setSelection(i);
                    break;
                }
            }

    }

    /**
     * Loads the non-deleted addresses of the order's client, or of the selected client when there
     * is no order, with commercial addresses first and then by orden. A client id of 0 gives an
     * empty list without opening the database. It also assigns the field listDirecciones as well
     * as returning it.
     */
    private ArrayList<AtemDireccion> fillDirsFromDb() {

        AtemDireccion dir;
        listDirecciones = new ArrayList<>();

        int cliente_id = 0;
        if (app.pedido != null)
            cliente_id = app.pedido.cliente_id;
        else
            if (app.cliente != null)
                cliente_id = app.cliente.id;

        if (cliente_id == 0)
            return listDirecciones;

        ConexionSQLiteHelper conn = Utils.getDBconn(getContext());
        SQLiteDatabase db = conn.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM Direcciones"
                + " WHERE eliminado is null AND cliente_id=" + cliente_id + " ORDER BY comercial DESC, orden", null);

        while (cursor.moveToNext()) {

            dir = new AtemDireccion();
            dir.fillFromDB(cursor);

            listDirecciones.add(dir);
        }

        cursor.close();
        db.close();
        conn.close();

        return listDirecciones;
    }

    /**
     * Shows the empty-state panel with the given title, text and icon when visible is true; when
     * false it only hides the panel and leaves its contents as they were.
     */
    private void setNoItems(boolean visible, String tit, String txt, int res) {

        lyNoItems.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (!visible)
            return;

        TextView titulo = lyNoItems.findViewById(R.id.tvNoItemsTitulo);
        titulo.setText(tit);

        TextView texto = lyNoItems.findViewById(R.id.tvNoItemsTexto);
        texto.setText(txt);

        ImageView ivItem = lyNoItems.findViewById(R.id.ivNoItemsIcono);
        ivItem.setImageResource(res);
    }

    /**
     * The selected address is read from the spinner at click time, so a change of selection needs
     * no handling here.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View view) {

        // Notes, totals and address are copied into app.pedido before any click action, so saving
        // and sending work on the values now on screen.
        app.pedido.notas = etNotas.getText().toString().trim();
        app.pedido.calculaTotales();

        // A hidden spinner, or one with no address, stores address 0.
        int direccion_id = spDirecciones.getVisibility() == View.VISIBLE && spDirecciones.getSelectedItem() != null ? ((AtemDireccion)spDirecciones.getSelectedItem()).id : 0;
        app.pedido.direccion_id = direccion_id;

        switch(view.getId()) {
            case R.id.btnEnviarPedido :
                enviarPedido();
                break;
            case R.id.btnGuardarPedido :
                guardarPedido();
                break;
            case R.id.btnEliminarPedido :
                eliminarPedido();
                break;
            case R.id.tvEtiquetaNotas :
                // The notes label toggles the field, showing the keyboard when it opens and hiding
                // it when it closes.
                if (etNotas.getVisibility() == View.GONE) {
                    etNotas.setVisibility(View.VISIBLE);
                    etNotas.requestFocus();
                    Utils.showKeyboard(getActivity(), etNotas);
                } else {
                    etNotas.setVisibility(View.GONE);
                    Utils.hideKeyboard(getActivity());
                }
                break;
        }
    }

    private void eliminarPedido() {

        // Removes the stored copy of the order and leaves a message in app.mensaje for the screen
        // returned to.
        app.pedido.deleteTemp(getContext());
        app.mensaje = "Pedido eliminado";
        Utils.fragmentGoBack(getActivity(), true);
    }

    private void guardarPedido() {

        // An order that already has an id is deleted and then saved again, replacing its stored
        // copy.
        if (app.pedido.id > 0) app.pedido.deleteTemp(getContext());
        app.pedido.saveTemp(getContext());
        app.mensaje = "Pedido guardado";
        Utils.fragmentGoBack(getActivity(), true);
    }

    private void enviarPedido() {

        // On success the stored copy is removed and both order sync flags are cleared, so the next
        // orders list and order screen sync again from the server.
        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                maInterface.showProgress(false, "pedido");

                app.pedido.deleteTemp(getContext());
                app.mensaje = "Pedido enviado";

                app.params.pedidosSincronizados = false;
                app.params.detallesSincronizados = false;
                Utils.fragmentGoBack(getActivity(), true);
            }
        };

        // On failure the send button is hidden, so sending can't be retried from this screen, and
        // the URL plus the last parameters go to the connection error display.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                maInterface.showProgress(false, "pedido");
                btnEnviarPedido.setVisibility(View.GONE);
                maInterface.setConnectionError(error, srequest.getUrl() + '\n' + parametros);
            }
        };

        // The server gets the user id and token, the order header fields and the items as JSON;
        // getParams runs when Volley builds the request body, which is also when parametros is
        // filled.
        srequest = new StringRequest(Request.Method.POST, app.connection.urlApi + "/enviarPedido", listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", String.valueOf(app.usuario.id));
                params.put("token", app.usuario.token);
                params.put("cliente_id", Integer.toString(app.pedido.cliente_id));
                params.put("direccion_id", Integer.toString(app.pedido.direccion_id));
                params.put("notas", app.pedido.notas == null ? "" : app.pedido.notas);
                params.put("numProductos", String.valueOf(app.pedido.numProductos));
                params.put("totalProductos", String.valueOf(app.pedido.totalProductos));
                params.put("detalles", app.pedido.getDetallesJSON());

                parametros = params.toString();

                return params;
            }
        };

        srequest.setTag(this);
        VolleySingleton.getInstance(getContext()).addToRequestQueue(srequest);

        // Progress is shown after queueing, and both listeners hide it again.
        maInterface.showProgress(true, "pedido");
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new order from the orders list sets saltaPedidoNuevo, so this screen opens the article
        // picker at once; clearing the flag first stops it from reopening on return.
        if (app.saltaPedidoNuevo) {
            app.saltaPedidoNuevo = false;
            app.pedido.editando = true;
            app.detalle = null;
            maInterface.openFragment("articulos");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MainActivity)
            maInterface = (MainActivityInterface) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (maInterface != null)
            maInterface = null;
    }
    
    @Override
    public void onStop() {
        super.onStop();

        // Cancels any pending sync started for this fragment and hides its progress indicator.
        app.sincro.cancel(this);
        maInterface.showProgress(false, "pedido");
    }
}
