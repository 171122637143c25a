/*
 * Lists stored reports from SQLite, either for the current client in app.cliente or for all
 * clients, and opens one in the "informe" screen by placing it in app.informe. When reports are
 * not yet synced and connection status is 0, an "informes" sync runs first and onSincroCompleted
 * rebuilds the list. Otherwise the list is built directly. An empty result shows a placeholder
 * whose hint depends on whether new reports can be created here.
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
import java.util.Date;

public class InformesFragment extends Fragment implements SincroInterface {
    private ArrayList<AtemInforme> listInformes;
    private AdapterInformes adapter;

    private RecyclerView rvInformes;
    private ConstraintLayout lyNoItems;
    FloatingActionButton fab;

    AppSingleton app;
    private MainActivityInterface maInterface;
    JsonObjectRequest request;

    public static InformesFragment newInstance() {
        return new InformesFragment();
    }

    @Override
    public void onSincroCompleted(String tipo, boolean exito) {
        ConfiguraAdaptador();
        maInterface.showProgress(false, "informes");
        // The count toast appears only after a successful sync in the all-clients view.
        if (exito && app.cliente == null) {
            Toast.makeText(getContext(), listInformes.size() + " informes", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_informes, container, false);
        app = AppSingleton.getInstance(getContext());

        rvInformes = v.findViewById(R.id.rvInformes);
        rvInformes.setLayoutManager(new LinearLayoutManager(getContext()));

        lyNoItems = v.findViewById(R.id.lyNoItems);
        fab = v.findViewById(R.id.fabNuevoInforme);

        ConfiguraVista(v);
        ConfiguraActivity();

        if (!app.params.informesSincronizados && app.connection.status == 0) {
            maInterface.showProgress(true, "informes");
            app.sincro.sincroniza("informes", this, maInterface);
        } else {
            ConfiguraAdaptador();
        }
        return v;
    }

    private void ConfiguraAdaptador() {
        listInformes = fillFromDb();
        // The last argument is true when no client is selected, meaning the all-clients list.
        adapter = new AdapterInformes(listInformes, getContext(),app.cliente==null);
        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tapped row's adapter position indexes listInformes because the adapter was
                // built from that same list.
                app.informe = listInformes.get(rvInformes.getChildAdapterPosition(view));
                maInterface.openFragment("informe");
            }
        });
        rvInformes.setAdapter(adapter);
        // Placeholder hint: with the + button visible it suggests creating one; otherwise it shows
        // "sin enviar" when filterInformes is set, or nothing.
        setNoItems(listInformes.size() == 0, "No hay informes", fab.getVisibility() == View.VISIBLE ? "Utilice el botón + para crear un nuevo informe" : (app.filterInformes ? "sin enviar" : ""), R.drawable.ic_informes);
    }

    private void setNoItems(boolean mostrar, String titulo, String texto, int icono) {
        lyNoItems.setVisibility(mostrar ? View.VISIBLE : View.GONE);

        if (!mostrar) {
            return;
        }

        TextView tvNoItemsTitulo = lyNoItems.findViewById(R.id.tvNoItemsTitulo);
        tvNoItemsTitulo.setText(titulo);

        TextView tvNoItemsTexto = lyNoItems.findViewById(R.id.tvNoItemsTexto);
        tvNoItemsTexto.setText(texto);

        ImageView ivNoItemsIcono = lyNoItems.findViewById(R.id.ivNoItemsIcono);
        ivNoItemsIcono.setImageResource(icono);
    }

    private void ConfiguraActivity() {
        // With a client selected, the title is left as the host already set it.
        if (app.cliente == null) {
            maInterface.setActivityTitle("Informes");
        }
        maInterface.showIconSearch(false);
        maInterface.showMessage();
    }

    void ConfiguraVista(View v) {
        // The + button exists only in client view; the new report gets the user's agent, the
        // client's id and name, and the current time before opening.
        if (app.cliente != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    app.informe = new AtemInforme();
                    app.informe.agente_id = app.usuario.agente_id;
                    app.informe.cliente_id = app.cliente.id;
                    app.informe.cliente = app.cliente.nombreComercial;
                    app.informe.modificado = new Date();
                    maInterface.openFragment("informe");
                }
            });
            fab.setVisibility(View.VISIBLE);
        }
    }

    private ArrayList<AtemInforme> fillFromDb() {
        listInformes = new ArrayList<>();
        // 0 means no client filter in the query below.
        int cliente_id = app.cliente != null ? app.cliente.id : 0;

        ConexionSQLiteHelper conn = Utils.getDBconn(getContext());
        SQLiteDatabase db = conn.getReadableDatabase();

        // Manager mode lists every id above 0, otherwise only the user's agent; filterInformes
        // keeps ids from 2000000000 up; newest id first. Example: agent 3, client 8, no filter
        // gives "WHERE i.agente_id=3 AND i.cliente_id=8  ORDER BY i.id DESC".
        String query = "SELECT i.id,i.agente_id,i.cliente_id,i.direccion_id,i.texto,i.modificado,i.eliminado,c.nombreComercial FROM v_informesVivos i LEFT JOIN Clientes c ON i.cliente_id=c.id WHERE " + (app.usuario.modoGerente() ? "i.id>0" : ("i.agente_id=" + app.usuario.agente_id)) + (cliente_id == 0 ? "" : " AND i.cliente_id=" + cliente_id) + " " + (app.filterInformes ? " AND i.id>=2000000000" : "") + " ORDER BY i.id DESC";

        Cursor cursor = db.rawQuery(query, null);

        while (cursor.moveToNext()) {
            AtemInforme informe = new AtemInforme();
            informe.fillFromDB(cursor);

            listInformes.add(informe);
        }
        cursor.close();

        db.close();
        conn.close();
        return listInformes;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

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
        // the "informes" key.
        app.sincro.cancel(this);
        maInterface.showProgress(false, "informes");
    }
}
