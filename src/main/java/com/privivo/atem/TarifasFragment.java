/*
 * Lists the tariff documents stored in the local Tarifas table and opens the detail screen for the
 * one tapped. On creation it either starts a sync of tariffs through app.sincro, with this
 * fragment as the SincroInterface callback, or builds the list straight from the database. After a
 * sync, onSincroCompleted builds the list the same way. Tapping a row stores that AtemTarifa in
 * AppSingleton.tarifa, then asks the host to open the "tarifa" fragment, which reads it from
 * there.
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

public class TarifasFragment extends Fragment implements SincroInterface {


    AppSingleton app;
    JsonObjectRequest request;
    private MainActivityInterface maInterface;
    private RecyclerView rvTarifas;
    private ConstraintLayout lyNoItems;

    private AdapterTarifas adapter;
    private ArrayList<AtemTarifa> listTarifas;

    public TarifasFragment() {
        // Required empty public constructor
    }


    public static TarifasFragment newInstance() {
        return new TarifasFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View vista = inflater.inflate(R.layout.fragment_tarifas, container, false);

        app = AppSingleton.getInstance(getContext());

        rvTarifas = vista.findViewById(R.id.rvTarifas);
        rvTarifas.setLayoutManager(new LinearLayoutManager(getContext()));
        lyNoItems = vista.findViewById(R.id.lyNoItems);

        ConfiguraVista(vista);
        ConfiguraActivity();

        // A sync runs only while tariffs are not yet marked as synchronised and
        // app.connection.status is 0; otherwise the list is read from what is already stored.
        if (!app.params.tarifasSincronizadas && app.connection.status==0 ) {
            maInterface.showProgress(true, "tarifas");
            // Tarifas are replaced whole, so the request asks for every row, not only newer ones.
            app.params.setFechaSincroTarifas("01/01/1900");
            app.sincro.sincroniza("tarifas", this, maInterface);
        } else {
            ConfiguraAdaptador();
        }

        return vista;
    }

    private void ConfiguraAdaptador() {

        // fillFromDb also assigns listTarifas, which the click listener below reads to map a row
        // back to its tariff.
        listTarifas = fillFromDb();

        adapter = new AdapterTarifas(listTarifas, getContext());
        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getChildAdapterPosition turns the tapped row view into its index, which matches
                // listTarifas because the adapter was built from that same list.
                app.tarifa = listTarifas.get(rvTarifas.getChildAdapterPosition(view));
                maInterface.openFragment("tarifa");
            }
        });
        rvTarifas.setAdapter(adapter);

        // An empty table shows the placeholder panel instead of a blank list.
        setNoItems(listTarifas.size() == 0, "No hay documentos", "",R.drawable.ic_informes);
    }

    private void setNoItems(boolean show, String titulo, String texto, int icono) {
        lyNoItems.setVisibility((show ? View.VISIBLE : View.GONE));

        // A hidden panel needs no text, so the view lookups are skipped.
        if (!show) return;

        TextView tvNoItemsTitulo = lyNoItems.findViewById(R.id.tvNoItemsTitulo);
        TextView tvNoItemsTexto = lyNoItems.findViewById(R.id.tvNoItemsTexto);
        ImageView ivNoItemsIcono = lyNoItems.findViewById(R.id.ivNoItemsIcono);

        tvNoItemsTitulo.setText(titulo);
        tvNoItemsTexto.setText(texto);
        ivNoItemsIcono.setImageResource(icono);
    }


    private void ConfiguraActivity() {
        // The title is set only when app.cliente is null; otherwise the current title stays.
        if (app.cliente==null) maInterface.setActivityTitle("Tarifas");
        maInterface.showIconSearch(false);
        maInterface.showMessage();
    }

    void ConfiguraVista(View vista) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
    public void onSincroCompleted(String nombre, boolean result) {
        // The list is rebuilt whether or not the sync succeeded, so stored rows still show after a
        // failure; the count toast appears only on success with no client selected.
        ConfiguraAdaptador();
        maInterface.showProgress(false,"tarifas");

        if (result && app.cliente==null)
            Toast.makeText(getContext(), listTarifas.size()+" documentos", Toast.LENGTH_SHORT).show();

    }

    /**
     * Rows come sorted by nombre. The cursor, database and helper from Utils.getDBconn are all
     * closed before returning, and the returned list is the same object stored in listTarifas.
     */
    private ArrayList<AtemTarifa> fillFromDb() {
        listTarifas = new ArrayList<AtemTarifa>();

        ConexionSQLiteHelper conector = Utils.getDBconn(getContext());
        SQLiteDatabase db = conector.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM Tarifas ORDER BY nombre", null);

        while (cursor.moveToNext()) {
            AtemTarifa temp=new AtemTarifa();

            temp.fillFromDB(cursor);

            listTarifas.add(temp);
        }

        cursor.close();
        db.close();
        conector.close();

        return listTarifas;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the sync started with this fragment as callback and hides progress under the
        // same "tarifas" key used to show it.
        app.sincro.cancel(this);
        maInterface.showProgress(false,"tarifas");
    }

}
