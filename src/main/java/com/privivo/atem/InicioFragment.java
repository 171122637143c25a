/*
 * Builds the home screen: the signed-in user's name, order counts and amounts for the current
 * month and year, report counts for the same periods, and shortcuts to the clients, articles,
 * reports and orders sections. onCreateView binds the widgets, then configures the host activity's
 * toolbar through maInterface and fills the view from a readable SQLite database that
 * ConfiguraVista opens and closes. maInterface is assigned in onAttach, which runs before
 * onCreateView, and is cleared in onDetach. A click resets the shared AppSingleton state, sets a
 * filter flag if the click came from a pending-items label, and then asks the activity to open the
 * matching section.
 */
package com.privivo.atem;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public class InicioFragment extends Fragment implements View.OnClickListener {
    /**
     * Shared application state: the current user whose agente_id restricts every query here, the
     * connection status, and the filter flags that onClick sets.
     */
    AppSingleton app;
    TextView tvNombre;
    TextView tvPedidosMes;
    TextView tvTotalMes;
    TextView tvPedidosAño;
    TextView tvTotalAño;
    TextView tvInformesMes;
    TextView tvInformesAño;
    TextView tvClientesSinEnviar;
    /**
     * Each pending-items icon and label pair is only made visible in ConfiguraVista, and only when
     * its count is above zero.
     */
    ImageView ivClientesSinEnviar;
    TextView tvInformesSinEnviar;
    ImageView ivInformesSinEnviar;
    TextView tvPedidosSinEnviar;
    ImageView ivPedidosSinEnviar;

    private MainActivityInterface maInterface;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inicio, container, false);

        // app is fetched before ConfiguraActivity and ConfiguraVista run, because both of them
        // read it.
        app = AppSingleton.getInstance(getContext());

        tvNombre = view.findViewById(R.id.tvNombre);
        tvPedidosMes = view.findViewById(R.id.tvPedidosMes);
        tvTotalMes = view.findViewById(R.id.tvTotalMes);
        tvPedidosAño = view.findViewById(R.id.tvPedidosAño);
        tvTotalAño = view.findViewById(R.id.tvTotalAño);
        tvInformesMes = view.findViewById(R.id.tvInformesMes);
        tvInformesAño = view.findViewById(R.id.tvInformesAño);
        tvClientesSinEnviar = view.findViewById(R.id.tvClientesSinEnviar);
        ivClientesSinEnviar = view.findViewById(R.id.ivClientesSinEnviar);
        tvInformesSinEnviar = view.findViewById(R.id.tvInformesSinEnviar);
        ivInformesSinEnviar = view.findViewById(R.id.ivInformesSinEnviar);
        tvPedidosSinEnviar = view.findViewById(R.id.tvPedidosSinEnviar);
        ivPedidosSinEnviar = view.findViewById(R.id.ivPedidosSinEnviar);

        // ConfiguraActivity uses maInterface, so it depends on onAttach having already run with a
        // MainActivity context.
        ConfiguraActivity();
        ConfiguraVista(view);

        return view;
    }

    /**
     * Opens one readable database and uses it for three pending counts and four aggregate queries.
     * The queries read their cursors immediately, so the database can be closed once the last
     * total is displayed.
     */
    private void ConfiguraVista(View view) {
        ConexionSQLiteHelper conn = Utils.getDBconn(getContext());
        SQLiteDatabase db = conn.getReadableDatabase();

        tvNombre.setText(app.usuario.nombre + " " + app.usuario.apellidos);

        view.findViewById(R.id.fabClientes).setOnClickListener(this);
        view.findViewById(R.id.fabArticulos).setOnClickListener(this);
        view.findViewById(R.id.fabInformes).setOnClickListener(this);
        view.findViewById(R.id.fabPedidos).setOnClickListener(this);

        // The shared lyPendientes container is shown if any of the three counts is positive, and a
        // listener is attached only to labels that are shown. For example, with 0 clients, 2
        // reports and 0 orders pending, only the container and the report pair appear.
        if (getClientesPendientesEnviar(db) > 0) {
            view.findViewById(R.id.lyPendientes).setVisibility(View.VISIBLE);
            ivClientesSinEnviar.setVisibility(View.VISIBLE);
            tvClientesSinEnviar.setVisibility(View.VISIBLE);
            tvClientesSinEnviar.setOnClickListener(this);
        }
        if (getInformesPendientesEnviar(db) > 0) {
            view.findViewById(R.id.lyPendientes).setVisibility(View.VISIBLE);
            ivInformesSinEnviar.setVisibility(View.VISIBLE);
            tvInformesSinEnviar.setVisibility(View.VISIBLE);
            tvInformesSinEnviar.setOnClickListener(this);
        }
        if (getPedidosPendientesEnviar(db) > 0) {
            view.findViewById(R.id.lyPendientes).setVisibility(View.VISIBLE);
            ivPedidosSinEnviar.setVisibility(View.VISIBLE);
            tvPedidosSinEnviar.setVisibility(View.VISIBLE);
            tvPedidosSinEnviar.setOnClickListener(this);
        }

        // The month range runs from the first day of the month up to now. The year block below
        // reuses tot with a range that starts on the first day of the year.
        totalPedido tot = new totalPedido(db, Utils.firstDayOfMonth(), new Date());
        tvPedidosMes.setText(String.valueOf(tot.cantidad));
        tvTotalMes.setText(Utils.euros(tot.importe));

        tot = new totalPedido(db, Utils.firstDayOfYear(), new Date());
        tvPedidosAño.setText(String.valueOf(tot.cantidad));
        tvTotalAño.setText(Utils.euros(tot.importe));

        // Report totals only carry a count, so no amount is shown for reports.
        totalInforme totI = new totalInforme(db, Utils.firstDayOfMonth(), new Date());
        tvInformesMes.setText(String.valueOf(totI.cantidad));

        totI = new totalInforme(db, Utils.firstDayOfYear(), new Date());
        tvInformesAño.setText(String.valueOf(totI.cantidad));

        // The database is closed first and then its helper, after every query has finished.
        db.close();
        conn.close();
    }

    /**
     * Sets the title, hides search and calls showMessage. The connection icon is only switched on
     * when connection.status is nonzero; nothing here switches it off.
     */
    private void ConfiguraActivity() {
        maInterface.setActivityTitle("Atem");
        maInterface.showIconSearch(false);
        maInterface.showMessage();
        if (app.connection.status != 0) maInterface.showIconConnection(true);
    }

    /**
     * COUNT(*) always returns exactly one row, so moveToNext positions the cursor on it. Counts
     * rows in the live-reports view for this agent whose id is at or above 2000000000, which is
     * the range that totalPedido excludes for orders.
     */
    private Integer getInformesPendientesEnviar(SQLiteDatabase db) {
        String qInformes = "SELECT COUNT(*) as cantidad FROM v_informesVivos WHERE id>=2000000000 AND agente_id=" + app.usuario.agente_id;
        Cursor query = db.rawQuery(qInformes, null);
        query.moveToNext();
        Integer cantidad = query.getInt(query.getColumnIndex("cantidad"));
        query.close();
        return cantidad;
    }

    /**
     * Same single-row count as the reports version, over the live-orders view with the same id
     * threshold.
     */
    private Integer getPedidosPendientesEnviar(SQLiteDatabase db) {
        String qPedidos = "SELECT COUNT(*) as cantidad FROM v_pedidosVivos WHERE id>=2000000000 AND agente_id=" + app.usuario.agente_id;
        Cursor query = db.rawQuery(qPedidos, null);
        query.moveToNext();
        Integer cantidad = query.getInt(query.getColumnIndex("cantidad"));
        query.close();
        return cantidad;
}

    /**
     * Same single-row count over the live-clients view. A positive result makes the clients
     * pending label clickable.
     */
    private Integer getClientesPendientesEnviar(SQLiteDatabase db) {
        String qClientes = "SELECT COUNT(*) as cantidad FROM v_clientesVivos WHERE id>=2000000000 AND agente_id=" + app.usuario.agente_id;
        Cursor query = db.rawQuery(qClientes, null);
        query.moveToNext();
        Integer cantidad = query.getInt(query.getColumnIndex("cantidad"));
        query.close();
        return cantidad;
    }

    @Override
    public void onClick(View view) {
        // clear() runs before the switch, so a filter flag left from earlier navigation is reset.
        // Tapping tvPedidosSinEnviar sets filterPedidos and opens "pedidos". Tapping fabPedidos
        // opens the same section with no filter set.
        app.clear();
        switch (view.getId()) {
            case R.id.fabClientes:
                maInterface.openMainFragment("clientes");
                break;
            case R.id.fabArticulos:
                maInterface.openMainFragment("articulos");
                break;
            case R.id.fabPedidos:
                maInterface.openMainFragment("pedidos");
                break;
            case R.id.fabInformes:
                maInterface.openMainFragment("informes");
                break;
            case R.id.tvClientesSinEnviar:
                app.filterClientes = true;
                maInterface.openMainFragment("clientes");
                break;
            case R.id.tvInformesSinEnviar:
                app.filterInformes = true;
                maInterface.openMainFragment("informes");
                break;
            case R.id.tvPedidosSinEnviar:
                app.filterPedidos = true;
                maInterface.openMainFragment("pedidos");
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is only assigned when it is a MainActivity, and it is then cast to
        // MainActivityInterface.
        if(context instanceof MainActivity) {
            maInterface = (MainActivityInterface) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference means the fragment keeps no link to the activity once it is
        // detached.
        if(maInterface != null) {
            maInterface = null;
        }
    }

    /**
     * Computes its result in the constructor with one aggregate query. It counts non-deleted
     * orders for the agent with id below 2000000000 and modificado between both dates, converted
     * to seconds with both ends inclusive, and sums their totalProductos into importe.
     */
    private class totalPedido {
        private SQLiteDatabase db;
        int cantidad;
        float importe;

        public totalPedido(SQLiteDatabase db, Date fromDate, Date toDate) {
            this.db = db;

            Cursor query = db.rawQuery("SELECT COUNT(*) as cantidad, SUM(totalProductos) as importe FROM pedidos " +
                    "WHERE eliminado IS NULL AND agente_id=" + app.usuario.agente_id +
                    " AND id<2000000000  AND modificado>=" + Utils.dateToseconds(fromDate) +
                    " AND modificado<=" + Utils.dateToseconds(toDate), null);

            query.moveToNext();
            cantidad = query.getInt(query.getColumnIndex("cantidad"));
            importe = query.getFloat(query.getColumnIndex("importe"));
            query.close();

        }
    }

    /**
     * Counts the agent's non-deleted reports whose modificado falls in the inclusive range. Unlike
     * totalPedido, it applies no id threshold, so reports of every id are counted.
     */
    private class totalInforme {
        private SQLiteDatabase db;
        int cantidad;
        public totalInforme(SQLiteDatabase db, Date fromDate, Date toDate) {
            this.db = db;

            Cursor query = db.rawQuery("SELECT COUNT(*) as cantidad FROM informes " +
                    "WHERE eliminado IS NULL AND agente_id=" + app.usuario.agente_id +
                    " AND modificado>=" + Utils.dateToseconds(fromDate) + " AND modificado<=" + Utils.dateToseconds(toDate), null);

            query.moveToNext();
            cantidad = query.getInt(query.getColumnIndex("cantidad"));
            query.close();

        }
    }
}
