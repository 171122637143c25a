package com.privivo.atem;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

/**
 *
 * Fragment de direcciones y recibos del cliente
 *
 */

public class DireccionesFragment extends Fragment implements View.OnClickListener, SincroInterface {
    /** Objeto de interfaz con el MainActivity */
    private MainActivityInterface maInterface;

    /** Objeto singleton donde tenemos los datos de la app */
    AppSingleton app;

    /** Request para el servidor */
    JsonObjectRequest request;

    /** ArrayList para cargar las direcciones */
    private ArrayList<AtemDireccion> listDirecciones;

    /** ArrayList para cargar los recibos pendientes de cobro */
    private ArrayList<AtemRecibo> listRecibos;

    /** RecyclerView para cargar las direcciones */
    private RecyclerView rvDirecciones;

    /** RecyclerView para cargar los recibos pendientes de cobro */
    private RecyclerView rvRecibos;

    /** AdapterDirecciones para cargar las direcciones */
    private AdapterDirecciones adapter;

    /** AdapterRecibos para cargar los recibos */
    private AdapterRecibos adapterRecibos;

    /** Layout que agrupa la lista de direcciones */
    LinearLayout lyDirecciones;

    /** Layout que agrupa los datos de cliente potencial */
    LinearLayout lyNuevo;

    /** Layout para teléfono 1 */
    ConstraintLayout lyCTFO1CLI;

    /** Layout para teléfono 2 */
    ConstraintLayout lyCTFO2CLI;

    /** Layout cuando no hay items */
    private ConstraintLayout lyNoItems;

    /** TextView de Recibos */
    TextView tvRecibos;

    /** TextView de persona de contacto */
    TextView tvCCONTACTO;

    /** TextView de forma de pago */
    TextView tvCDESPAGO;

    /** TextView de teléfono 1 */
    TextView tvCTFO1CLI;

    /** TextView de teléfono 2 */
    TextView tvCTFO2CLI;

    /** TextView de persona de contacto de cliente potencial */
    TextView tvCCONTACTOPOTENCIAL;

    /** TextView de observaciones de cliente potencial */
    TextView tvCOBSCLIPOTENCIAL;

    /** TextView de email de cliente potencial */
    TextView tvEMAILPOTENCIAL;

    /** Botón de modificar ficha de cliente potencial */
    private Button btnModificarCliente;

    /** Botón de ir a la ficha del cliente*/
    private Button btnIrCliente;

    /** Número de peticiones de sincronización por servicio web que se ejecutan simultáneamente */
    private int sincrosWorking = 0;

    /** Creador del fragment completo */
    public static DireccionesFragment newInstance() {
        // Takes no arguments; the client and its data are read from AppSingleton.
        return new DireccionesFragment();
    }

    /**
     * Callback de finalización de sincronización por servicio web.
     *
     * @param tipo Tipo de sincronización ejecutada
     * @param success true si fue satisfactorio el resultado, false sino
     */
    @Override
    public void onSincroCompleted(String tipo, boolean success) {
        // Each finished request lowers the pending count, whether it succeeded or not. The
        // progress indicator is hidden only when every request started in onCreateView has
        // reported back.
        sincrosWorking--;
        if (tipo=="direcciones")
            ConfiguraAdaptador();
        if (tipo == "recibos")
            ConfiguraAdaptadorRecibos();

        if(sincrosWorking == 0) {
            maInterface.showProgress(false, "direcciones");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View view =  inflater.inflate(R.layout.fragment_direcciones, container, false);

        // app must be set before ConfiguraVista, which reads app.cliente.
        app = AppSingleton.getInstance(getContext());

        listDirecciones = new ArrayList<>();
        listRecibos = new ArrayList<>();

        tvRecibos = view.findViewById(R.id.textViewRecibos);
        tvCCONTACTO = view.findViewById(R.id.tvCCONTACTO);
        tvCDESPAGO = view.findViewById(R.id.tvCDESPAGO);
        tvCTFO1CLI = view.findViewById(R.id.tvCTFO1CLI);
        tvCTFO2CLI = view.findViewById(R.id.tvCTFO2CLI);
        tvCOBSCLIPOTENCIAL = view.findViewById(R.id.tvCOBSCLIPOTENCIAL);
        tvCCONTACTOPOTENCIAL = view.findViewById(R.id.tvCCONTACTOPOTENCIAL);
        tvEMAILPOTENCIAL = view.findViewById(R.id.tvEMAILPOTENCIAL);
        btnModificarCliente = view.findViewById(R.id.btnModificarCliente);
        btnIrCliente = view.findViewById(R.id.btnIrCliente);
        lyDirecciones = view.findViewById(R.id.lyDirecciones);
        lyNuevo = view.findViewById(R.id.lyNuevo);
        lyCTFO1CLI = view.findViewById(R.id.lyCTFO1CLI);
        lyCTFO2CLI = view.findViewById(R.id.lyCTFO2CLI);
        lyNoItems = view.findViewById(R.id.lyNoItems);


        // Configuración del RecyclerView de direcciones
        rvDirecciones = view.findViewById(R.id.rvDirecciones);
        rvDirecciones.setLayoutManager(new LinearLayoutManager(getContext()));

        // Configuración del RecyclerView de RECIBOS
        rvRecibos = view.findViewById(R.id.rvRecibos);
        rvRecibos.setLayoutManager(new LinearLayoutManager(getContext()));

        ConfiguraVista(view);

        ConfiguraActivity();

        // Sin nombre de cliente no se carga nada más
        if(app.cliente.nombre == null)
            return view;

        // sincronización vía servicio web si connection.status es 0
        if (!app.params.direccionesSincronizados && app.connection.status == 0){
            // The count is raised before the request starts, so it already includes this request
            // when its callback decrements it. A table is only requested when it is not yet
            // synchronised and connection.status is 0.
            sincrosWorking++;
            app.sincro.sincroniza("direcciones", this, maInterface);
        }
        if (!app.params.recibosSincronizados && app.connection.status == 0){
            sincrosWorking++;
            app.sincro.sincroniza("recibos", this, maInterface);
        }


        // A single progress indicator covers both requests.
        if(sincrosWorking > 0)
            maInterface.showProgress(true, "direcciones");

        // Tables that are already synchronised are loaded straight from the local database. The
        // others are loaded from onSincroCompleted. With no connection and no earlier sync, both
        // lists stay empty.
        if (app.params.direccionesSincronizados)
            ConfiguraAdaptador();
        if (app.params.recibosSincronizados)
            ConfiguraAdaptadorRecibos();

        return view;
    }

    /**
     * Potential clients see contact, notes and email in place of addresses. The edit button is
     * only offered while the client has not been sent; after that, the empty panel is shown
     * instead.
     */
    void ConfiguraVista(View view) {
        // Vista distinta para cliente potencial y cliente
        if(app.cliente.potencial) {
            lyDirecciones.setVisibility(View.GONE);
            lyNuevo.setVisibility(View.VISIBLE);
            tvCOBSCLIPOTENCIAL.setText(app.cliente.notas);
            tvEMAILPOTENCIAL.setText(app.cliente.email);
            tvCCONTACTOPOTENCIAL.setText(app.cliente.contacto);

            if (!app.cliente.enviado()) {
                btnModificarCliente.setVisibility(View.VISIBLE);
                btnModificarCliente.setOnClickListener(this);
            }
            else{
                setNoItems(true, "Cliente potencial", "", R.drawable.ic_clientes);
            }
        }
        else {
            // For regular clients, a phone row that is null or empty is hidden.
            tvCDESPAGO.setText(app.cliente.formaPago);
            tvCCONTACTO.setText(app.cliente.contacto);
            tvCTFO1CLI.setText(app.cliente.telefono1);
            tvCTFO2CLI.setText(app.cliente.telefono2);

            // Control de layouts vacíos
            if (app.cliente.telefono1 == null || app.cliente.telefono1.isEmpty())
                lyCTFO1CLI.setVisibility(View.GONE);
            if (app.cliente.telefono2 == null || app.cliente.telefono2.isEmpty())
                lyCTFO2CLI.setVisibility(View.GONE);

            // Listeners de click
            if (lyCTFO1CLI.getVisibility() == View.VISIBLE)
                lyCTFO1CLI.setOnClickListener(this);
            // Only visible phone rows get a listener, so onClick never dials an empty number.
            if (lyCTFO2CLI.getVisibility() == View.VISIBLE)
                lyCTFO2CLI.setOnClickListener(this);
        }
    }

    /**
     * With mostrar false, the panel is hidden and titulo, texto and drawable are ignored.
     */
    private void setNoItems(boolean mostrar, String titulo, String texto, int drawable) {
        lyNoItems.setVisibility(mostrar ? View.VISIBLE : View.GONE);
        if (!mostrar) return;

        TextView tv;
        ImageView iv;

        tv = lyNoItems.findViewById(R.id.tvNoItemsTitulo);
        tv.setText(titulo);

        tv = lyNoItems.findViewById(R.id.tvNoItemsTexto);
        tv.setText(texto);

        iv = lyNoItems.findViewById(R.id.ivNoItemsIcono);
        iv.setImageResource(drawable);
    }

    private void ConfiguraActivity() {
    }

    private void ConfiguraAdaptador() {
        // The click handler reads listDirecciones when a click happens. The field and the adapter
        // are always replaced together here, so positions match the displayed list.
        listDirecciones = fillFromDb();

        adapter = new AdapterDirecciones(listDirecciones, getContext());

        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen address is kept in app.direccion before the maps query "direccion,
                // poblacion" is opened.
                app.direccion = listDirecciones.get(rvDirecciones.getChildAdapterPosition(view));
                maInterface.openMaps(app.direccion.direccion + ", " + app.direccion.poblacion);
            }
        });

        rvDirecciones.setAdapter(adapter);
    }

    private void ConfiguraAdaptadorRecibos() {
        listRecibos = fillRecibosFromDb();

        adapterRecibos = new AdapterRecibos(listRecibos, getContext(),false);
        rvRecibos.setAdapter(adapterRecibos);

        // The receipts header is only ever hidden here, never shown again.
        if (listRecibos.size()==0)
            tvRecibos.setVisibility(View.GONE);
    }

    /**
     * When there is no client, clienteId is 0 and every non-deleted address is returned. With id
     * 42 the query is "... WHERE eliminado is null AND cliente_id=42 ORDER by orden". The cursor,
     * database and helper are closed on every call.
     */
    private ArrayList<AtemDireccion> fillFromDb() {
        Cursor cursor;
        listDirecciones = new ArrayList<>();
        String sql;
        AtemDireccion atemDireccion = null;
        int clienteId = (app.cliente != null ? app.cliente.id : 0);

        SQLiteDatabase db;
        ConexionSQLiteHelper dBconn = Utils.getDBconn(getContext());
        db = dBconn.getReadableDatabase();

        sql = "SELECT * FROM Direcciones WHERE eliminado is null";
        sql = sql + (clienteId == 0 ? "" : " AND cliente_id=" + clienteId) + " ORDER by orden";

        // Ejecutamos el SQL y cargamos las direcciones
        cursor = db.rawQuery(sql, null);
        while(cursor.moveToNext()) {
            atemDireccion = new AtemDireccion();
            atemDireccion.fillFromDB(cursor);
            listDirecciones.add(atemDireccion);
        }
        cursor.close();
        db.close();
        dBconn.close();
        return listDirecciones;
    }

    /**
     * When there is no client, "id>0" returns every receipt with a positive id. No filter on
     * estado is applied.
     */
    private ArrayList<AtemRecibo> fillRecibosFromDb() {
        Cursor cursor;
        listRecibos = new ArrayList<>();
        String sql;
        int clienteId = (app.cliente != null ? app.cliente.id : 0);

        SQLiteDatabase db;
        ConexionSQLiteHelper dBconn = Utils.getDBconn(getContext());
        db = dBconn.getReadableDatabase();

        sql = "SELECT * FROM Recibos WHERE ";
        sql = sql + (clienteId == 0 ? "id>0" : " cliente_id=" + clienteId) + " ORDER by vencimiento DESC";

        cursor = db.rawQuery(sql, null);
        // Rows arrive by vencimiento descending, and each one overwrites fechaImpago. It ends
        // holding the last row, which is the earliest due date. In SQLite a NULL vencimiento sorts
        // last under DESC, so such a row would leave it null.
        while(cursor.moveToNext()) {
            AtemRecibo atemRecibo = new AtemRecibo();
            atemRecibo.fillFromDB(cursor);
            listRecibos.add(atemRecibo);
            if (app.cliente!=null)
                app.cliente.fechaImpago = atemRecibo.vencimiento;
        }
        // impagados counts every row returned and is 0 when there are none. fechaImpago is left
        // untouched when there are no rows.
        if (app.cliente!=null)
            app.cliente.impagados = cursor.getCount();

        cursor.close();
        db.close();
        dBconn.close();
        return listRecibos;
    }

    /**
     * Captura la interfaz con la actividad principal.
     *
     * @param activity actividad padre
     */
    @Override
    public void onAttach(Context activity) {
        // maInterface is only set when the host is MainActivity. Every other method calls it
        // without a null check.
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            maInterface = (MainActivityInterface) activity;
        }
    }

    /**
     * Libera la interfaz con la actividad principal.
     */
    @Override
    public void onDetach() {
        // The reference is dropped so the fragment does not keep the detached activity.
        super.onDetach();
        if (maInterface != null) {
            maInterface = null;
        }
    }

    @Override
    public void onStop() {
        // Pending requests for this fragment are cancelled and the progress indicator is hidden
        // directly, since the indicator is not left waiting for callbacks that may not arrive. The
        // count starts again from zero when the view is built anew.
        super.onStop();
        app.sincro.cancel(this);
        sincrosWorking = 0;
        maInterface.showProgress(false, "direcciones");
    }

    @Override
    public void onClick(View view) {
        // One listener serves the edit button and both phone rows, dispatching by view id.
        switch (view.getId()) {
            case R.id.btnModificarCliente:
                maInterface.openFragment("clienteNuevo");
                break;
            case R.id.btnIrCliente:
                break;
            case R.id.lyCTFO1CLI:
                maInterface.openPhone(app.cliente.telefono1);
                break;
            case R.id.lyCTFO2CLI:
                maInterface.openPhone(app.cliente.telefono2);
                break;
        }
    }
}
