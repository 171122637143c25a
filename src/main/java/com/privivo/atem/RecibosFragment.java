/*
 * Lists the receipts stored in the local SQLite table and refreshes them from the server when
 * needed. onCreateView starts a "recibos" sync through the shared AppSingleton, with this fragment
 * as the callback, or else fills the list directly. onSincroCompleted rebuilds the list from the
 * database whatever the outcome. Tapping a row loads that receipt's client and asks the host
 * activity to open the client screen. The host interface is set in onAttach and cleared in
 * onDetach, and onStop cancels the request tagged with this fragment.
 */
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

public class RecibosFragment extends Fragment implements SincroInterface{

    private MainActivityInterface maInterface;
    AppSingleton app;
    private RecyclerView rvRecibos;
    private ArrayList<AtemRecibo> listRecibos;
    public AdapterRecibos adapter;
    JsonObjectRequest request;
    private ConstraintLayout lyNoItems;


    // ********* FACTORY & EVENTS ****************
    public static RecibosFragment newInstance() {
        RecibosFragment fragment = new RecibosFragment();
        return fragment;
    }

    /**
     * Sincro's listeners call this on success and on failure. A failed sync leaves the table
     * untouched, so the list shows the rows stored before. The count toast appears only on success
     * and when no client is held in app.cliente.
     */
    public void onSincroCompleted(String accion, boolean exito) {
        this.ConfiguraAdaptador();
        maInterface.showProgress(false, "recibos");
        if (exito && app.cliente == null) {
            String texto = listRecibos.size() + " recibos";
            Toast.makeText(getContext(), texto, Toast.LENGTH_SHORT).show();
        }
    }

    // ************** configuracion fragment *******************


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_recibos, container, false);

        app = AppSingleton.getInstance(getContext());

        rvRecibos = view.findViewById(R.id.rvRecibos);
        rvRecibos.setLayoutManager(new LinearLayoutManager(this.getContext()));

        lyNoItems = view.findViewById(R.id.lyNoItems);

        // ConfiguraActivity uses maInterface, which onAttach has already set because attaching
        // happens before the view is created.
        ConfiguraVista(view);
        ConfiguraActivity();

        // A sync starts only when receipts are not yet marked as synced and connection status is
        // 0; otherwise the list comes straight from SQLite. The progress shown here is hidden
        // again in onSincroCompleted or onStop.
        if (app.params.recibosSincronizados == false && app.connection.status == 0) {
            maInterface.showProgress(true, "recibos");
            app.sincro.sincroniza("recibos", this, maInterface);
        } else {
            this.ConfiguraAdaptador();
        }

        return view;
    }

    void ConfiguraVista(View view) {
    }

    /**
     * Each call builds a new list and a new adapter, so the click listener's listRecibos always
     * matches the data this adapter shows.
     */
    private void ConfiguraAdaptador() {

        listRecibos = fillFromDb();

        adapter = new AdapterRecibos(listRecibos, this.getContext(), true);
        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // getChildAdapterPosition maps the tapped row view back to its index in
                // listRecibos.
                AtemRecibo recibo = listRecibos.get(rvRecibos.getChildAdapterPosition(v));
                AtemCliente cliente = new AtemCliente();
                cliente.id = recibo.cliente_id;
                cliente.loadFromDB(getContext());
                // A null name is taken to mean no client row was loaded for recibo.cliente_id, so
                // nothing opens.
                if (cliente.nombre != null) {
                    app.cliente = cliente;
                    maInterface.openFragment("cliente");
                }
            }
        });

        rvRecibos.setAdapter(adapter);
        // An empty table hides the list behind the "No hay recibos vencidos" panel, whose body
        // text is left empty.
        setNoItems(listRecibos.size()==0, "No hay recibos vencidos", "", R.drawable.ic_euro_symbol_black_24dp);
    }

    private void setNoItems(boolean bShow, String titulo, String texto, int drawable) {

        lyNoItems.setVisibility(bShow ? View.VISIBLE : View.GONE);
        // Hiding leaves the previous texts and icon in place.
        if (!bShow) return;

        TextView tv = lyNoItems.findViewById(R.id.tvNoItemsTitulo);
        tv.setText(titulo);
        tv = lyNoItems.findViewById(R.id.tvNoItemsTexto);
        tv.setText(texto);
        ImageView iv = lyNoItems.findViewById(R.id.ivNoItemsIcono);
        iv.setImageResource(drawable);

    }

    private void ConfiguraActivity(){
        maInterface.setActivityTitle("Recibos vencidos");
        maInterface.showIconSearch(true);
        maInterface.showMessage();
    }

    /**
     * Reads every receipt ordered by the cliente column and closes the cursor, database and helper
     * before returning. It also assigns listRecibos as a side effect.
     */
    private ArrayList<AtemRecibo> fillFromDb() {

        listRecibos = new ArrayList<AtemRecibo>();

        ConexionSQLiteHelper admin = Utils.getDBconn(this.getContext());
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor registro = db.rawQuery("SELECT * FROM recibos ORDER BY cliente", null);
        while (registro.moveToNext()) {
            AtemRecibo recibo = new AtemRecibo();
            recibo.fillFromDB(registro);
            listRecibos.add(recibo);
        }
        registro.close();
        db.close();
        admin.close();

        return listRecibos;
    }

    // ***************** GESTION INTERACCION ******************

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity host supplies the interface; any other host leaves maInterface null.
        if (context instanceof MainActivity) {
            maInterface = (MainActivityInterface) context;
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
        // sincroniza tagged the request with this fragment, so passing it here cancels the pending
        // receipts request.
        app.sincro.cancel(this);
        maInterface.showProgress(false, "recibos");
    }



}
