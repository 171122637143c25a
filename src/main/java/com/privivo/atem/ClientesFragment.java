/*
 * Lists clients from the local database and opens the detail or new-client screens. When clients
 * are already synced, or the connection status is not 0, the list is read straight away. Otherwise
 * app.sincro syncs "clientes" first, and the list is built in onSincroCompleted. Tapping a row
 * puts that client in app.cliente and opens its detail; the floating button puts in an empty
 * client and opens the new-client screen. maInterface comes from onAttach and must be set before
 * onCreateView.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

public class ClientesFragment extends Fragment implements SincroInterface{

    private ArrayList<AtemCliente> listClientes;
    public AdapterClientes adapter;
    private RecyclerView rvClientes;
    private MainActivityInterface maInterface;
    private ConstraintLayout lyNoItems;
    AppSingleton app;
    JsonObjectRequest request;

    /**
     * The list is rebuilt from the database even when the sync had errors; the count toast appears
     * only on success.
     */
    @Override
    public void onSincroCompleted(String accion, boolean sinErrores) {
        ConfiguraAdaptador();
        maInterface.showProgress(false, "clientes");
        if (sinErrores) Toast.makeText(getContext(), listClientes.size() + " clientes",Toast.LENGTH_SHORT).show();
    }

    public ClientesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_clientes, container, false);
        app = AppSingleton.getInstance(getContext());

        rvClientes = view.findViewById(R.id.rvClientes);
        rvClientes.setLayoutManager(new LinearLayoutManager(getContext()));
        lyNoItems = view.findViewById(R.id.lyNoItems);

        ConfiguraActivity();
        ConfiguraVista(view);
        // With a nonzero status no sync is attempted, and whatever is stored locally is shown.
        if (app.params.clientesSincronizados || app.connection.status != 0) {
            ConfiguraAdaptador();
        } else {
            maInterface.showProgress(true, "clientes");
            app.sincro.sincroniza("clientes", this, maInterface);
        }
        return view;
    }

    private void ConfiguraActivity() {
        maInterface.setActivityTitle("Clientes");
        maInterface.showIconSearch(true);
        maInterface.showMessage();
    }

    /**
     * Builds a new list and adapter on each call.
     */
    private void ConfiguraAdaptador() {
        listClientes = fillFromDb();
        adapter = new AdapterClientes(listClientes,getContext());
        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is looked up in the adapter's filteredClientes rather than
                // listClientes, so after a search the tap matches the row actually shown.
                app.cliente = adapter.filteredClientes.get(rvClientes.getChildAdapterPosition((view)));
                maInterface.openFragment("cliente");
            }
        });
        rvClientes.setAdapter(adapter);
        // The empty state adds the subtitle "sin enviar" while the unsent filter is on.
        setNoItems(listClientes.size() == 0, "No hay clientes", app.filterClientes ? "sin enviar" : "", R.drawable.ic_clientes);
    }

    private void setNoItems(boolean esVisible, String titulo, String texto, int icono) {
        lyNoItems.setVisibility(esVisible ? View.VISIBLE : View.GONE);
        // When hidden it returns early, so the texts and icon are set only when the empty state
        // shows.
        if (!esVisible) return;
        ((TextView)lyNoItems.findViewById(R.id.tvNoItemsTitulo)).setText(titulo);
        ((TextView)lyNoItems.findViewById(R.id.tvNoItemsTexto)).setText(texto);
        ((ImageView)lyNoItems.findViewById(R.id.ivNoItemsIcono)).setImageResource(icono);
    }

    void ConfiguraVista(View view) {
        FloatingActionButton fabNuevoCliente = view.findViewById(R.id.fabNuevoCliente);
        fabNuevoCliente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh AtemCliente has no trade name, which the new-client screen uses to pick
                // its title.
                app.cliente = new AtemCliente();
                maInterface.openFragment("clienteNuevo");
            }
        });
    }

    /**
     * Replaces the listClientes field as well as returning it. Each row becomes one AtemCliente
     * through fillFromDB. The cursor, database and helper are opened and closed within each call.
     */
    private ArrayList<AtemCliente> fillFromDb() {
        listClientes = new ArrayList<>();

        ConexionSQLiteHelper conn = Utils.getDBconn(getContext());
        SQLiteDatabase db = conn.getReadableDatabase();
        // In manager mode every agent's clients are listed (agente_id >= 0); otherwise only the
        // current agent's. When filterClientes is set, only the unsent ones (temporary ids from
        // 2000000000) are kept. Results are sorted by name.
        Cursor cursor = db.rawQuery("SELECT * FROM v_clientesVivos WHERE "
                + (app.usuario.modoGerente() ? "agente_id >=0 " : "agente_id=" + app.usuario.agente_id)
                + (app.filterClientes ? " AND id>=2000000000" : "") + " ORDER BY nombreComercial", null);
        AtemCliente cliente;
        while (cursor.moveToNext()) {
            cliente = new AtemCliente();
            cliente.fillFromDB(cursor);
            listClientes.add(cliente);
        }
        cursor.close();
        db.close();
        conn.close();
        return listClientes;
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
        // Stops any sync app.sincro runs for this fragment, so onSincroCompleted is not reached
        // once stopped.
        app.sincro.cancel(this);
        maInterface.showProgress(false, "clientes");
    }
}
