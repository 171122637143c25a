/*
 * Lists the articles stored in a local SQLite view. It runs a sync first when the articles are not
 * yet synced and the connection status is 0, and rebuilds the list once the sync reports back.
 * Tapping a row stores that article in app.articulo and opens the "articulo" screen. When an order
 * is open, a header shows its product count and total, and its controls return to the previous
 * screen.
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

public class ArticulosFragment extends Fragment implements SincroInterface
{
    public AdapterArticulos adapter;
    AppSingleton app;
    private MainActivityInterface maInterface;
    private RecyclerView rvArticulos;
    private ArrayList<AtemArticulo> listArticulos;
    VolleySingleton volley;
    JsonObjectRequest request;

    /**
     * Reloads the list from the database whether or not the sync succeeded; the article count
     * toast appears only on success.
     */
    @Override
    public void onSincroCompleted(String syncType, boolean exito)
    {
        ConfiguraAdaptador();
        maInterface.showProgress(false, "articulos");
        if (exito)
            Toast.makeText(getContext(), listArticulos.size() + " artículos", Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.fragment_articulos, container, false);
        app = AppSingleton.getInstance(getContext());
        volley = VolleySingleton.getInstance(getContext());

        rvArticulos = view.findViewById(R.id.rvArticulos);
        rvArticulos.setLayoutManager(new LinearLayoutManager(getContext()));
        ConfiguraVista(view);
        ConfiguraActivity();
        // Syncs only when articles are not marked as synced and the connection status is 0;
        // otherwise it reads the local data straight away.
        if (!app.params.articulosSincronizados && app.connection.status == 0)
        {
            maInterface.showProgress(true, "articulos");
            app.sincro.sincroniza("articulos", this, maInterface);
        }
        else
            ConfiguraAdaptador();

        return view;
    }

    private void ConfiguraVista(View view)
    {
        // The order header is shown only while an order is open.
        if (app.pedido == null )
            return;
        ConstraintLayout lyCabecera;
        TextView tvNumProductos;
        TextView tvTotalProductos;
        ImageView ivAtras;
        ImageView ivCarrito;
        lyCabecera = view.findViewById(R.id.lyCabecera);
        tvNumProductos = view.findViewById(R.id.numProductos);
        tvTotalProductos = view.findViewById(R.id.totalProductos);
        ivAtras = view.findViewById(R.id.ivAtras);
        ivCarrito = view.findViewById(R.id.ivCarrito);

        lyCabecera.setVisibility(View.VISIBLE);
        tvNumProductos.setText(String.valueOf(app.pedido.numProductos));
        tvTotalProductos.setText(Utils.floatSpanish(app.pedido.totalProductos) + " €");

        // The back arrow, product count and cart icon all pop the back stack to return to the
        // previous screen.
        ivAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStackImmediate();
            }
        });
        tvNumProductos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStackImmediate();
            }
        });
        ivCarrito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStackImmediate();
            }
        });
    }

    private void ConfiguraActivity()
    {
        maInterface.setActivityTitle("Artículos");
        maInterface.showIconSearch(true);
        maInterface.showMessage();

    }

    private void ConfiguraAdaptador()
    {
        listArticulos = fillFromDb();
        adapter = new AdapterArticulos(listArticulos, getContext());
        adapter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position indexes filteredArticulos, so taps match the rows shown after a
                // search filter.
                app.articulo = adapter.filteredArticulos.get(rvArticulos.getChildAdapterPosition(v));
                maInterface.openFragment("articulo");
            }
        });
        rvArticulos.setAdapter(adapter);

    }

    /**
     * Reads v_articulosVivos ordered by referencia, fills one AtemArticulo per row, then closes
     * the cursor, database and helper before returning.
     */
    private ArrayList<AtemArticulo> fillFromDb() {
        listArticulos = new ArrayList<>();
        ConexionSQLiteHelper conn = Utils.getDBconn(getContext());
        SQLiteDatabase db;
        db = conn.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM v_articulosVivos ORDER BY referencia", null);

        while (cursor.moveToNext()) {
            AtemArticulo articulo = new AtemArticulo();
            articulo.fillFromDB(cursor);
            listArticulos.add(articulo);
        }

        cursor.close();
        db.close();
        conn.close();
        return listArticulos;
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
        if(maInterface !=null){
            maInterface = null;
        }


    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels any sync started for this fragment so its callback does not run after the screen
        // stops.
        app.sincro.cancel(this);
        maInterface.showProgress(false, "articulos");


    }

}
