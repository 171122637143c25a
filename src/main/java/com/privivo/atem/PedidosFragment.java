/*
 * Lists orders from the local database: all of the user's orders, or only the selected client's
 * when app.cliente is set. Tapping one, or creating one, puts it in app.pedido and opens the order
 * screen. onCreateView first syncs the orders table when it is unsynced and the connection status
 * is 0, and onSincroCompleted then builds the list; otherwise the list is built at once. The
 * new-order button is wired and shown only for a selected client, and its click is refused when
 * unpaid receipts block new orders.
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

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class PedidosFragment extends Fragment implements SincroInterface {

    AppSingleton app;
    private RecyclerView rvPedidos;
    private FloatingActionButton fab;
    private ConstraintLayout lyNoItems;
    private ArrayList<AtemPedido> listPedidos;
    private MainActivityInterface maInterface;
    private AdapterPedidos adapter;
    JsonObjectRequest request;


    public static PedidosFragment newInstance() {
        return new PedidosFragment();
    }

    /**
     * The count toast is shown only in the general list and only after a successful sync.
     */
    @Override
    public void onSincroCompleted(String tabla, boolean exito) {

        ConfiguraAdaptador();
        maInterface.showProgress(false, "pedidos");

        if (exito && app.cliente == null)
            Toast.makeText(getContext(), listPedidos.size() + " pedidos", Toast.LENGTH_SHORT).show();
    }

    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pedidos, container, false);

        app = AppSingleton.getInstance(getContext());
        rvPedidos = view.findViewById(R.id.rvPedidos);
        rvPedidos.setLayoutManager(new LinearLayoutManager(getContext()));
        lyNoItems = view.findViewById(R.id.lyNoItems);
        fab = view.findViewById(R.id.fabNuevoPedido);

        ConfiguraVista(view);

        ConfiguraActivity();

        if (!app.params.pedidosSincronizados && app.connection.status == 0) {
            maInterface.showProgress(true, "pedidos");
            app.sincro.sincroniza("pedidos", this, maInterface);
        }
        else
            ConfiguraAdaptador();

        return view;
    }

    /**
     * With no client selected, nothing is wired here and the fab keeps the visibility the layout
     * gives it.
     */
    void ConfiguraVista(View view) {

        if (app.cliente == null)
            return;

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The defaults describe a single unpaid receipt; they are only shown if
                // puedeHacerPedido turns false.
                boolean puedeHacerPedido = true;
                String tit = "Impago";
                String msj = "Este cliente tiene 1 recibo impagado y no se pueden crear nuevos pedidos. Si necesita un periodo de gracia, contacte con administración";

                try {

                    // More than one unpaid receipt always blocks, and every "1" in the message
                    // becomes "mas de 1".
                    if (app.cliente.impagados > 1) {
                        puedeHacerPedido = false;
                        msj = msj.replace("1", "mas de 1");
                        tit = "Múltiples impagos";

                    } else if (app.cliente.impagados == 1) {

                        // With exactly one unpaid receipt, orders stay allowed through 15 days
                        // after fechaImpago; after that only a grace date of today or later allows
                        // them. Example: fechaImpago on the 1st allows orders through the 16th,
                        // and on the 17th a null gracia or one before the 17th blocks.
                        if (Utils.compareOnlyDates(new Date(), Utils.datePlusDays(app.cliente.fechaImpago, 15)) > 0) {
                            if (app.cliente.gracia == null || Utils.compareOnlyDates(new Date(), app.cliente.gracia) > 0)
                                puedeHacerPedido = false;
                        }
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (!puedeHacerPedido) {
                    maInterface.showError(tit, msj, 2);
                    // The refusal also marks the clients as needing a new sync.
                    app.params.clientesSincronizados = false;
                    return;
                }

                // The new order takes the current agent and the client's id and trade name;
                // saltaPedidoNuevo makes the order screen jump straight to the article picker.
                app.pedido = new AtemPedido();
                app.pedido.agente_id = app.usuario.agente_id;
                app.pedido.cliente_id = app.cliente.id;
                app.pedido.cliente = app.cliente.nombreComercial;

                app.saltaPedidoNuevo = true;
                maInterface.openFragment("pedido");
            }
        });
        fab.setVisibility(View.VISIBLE);
    }

    private void ConfiguraActivity() {

        if (app.cliente == null)
            maInterface.setActivityTitle("Pedidos");
            
        maInterface.showIconSearch(false);
        maInterface.showMessage();
    }

    /**
     * Reloads from the database on every call, so the list reflects the latest sync and any orders
     * saved locally.
     */
    private void ConfiguraAdaptador() {

        listPedidos = fillFromDb();

        adapter = new AdapterPedidos(listPedidos, getContext());

        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tapped row's adapter position indexes listPedidos, the list the adapter was
                // built on.
                app.pedido = listPedidos.get(rvPedidos.getChildAdapterPosition(v));
                maInterface.openFragment("pedido");
            }
        });

        rvPedidos.setAdapter(adapter);

        // The empty-list text is the create hint when the fab is visible, otherwise "sin enviar"
        // when filterPedidos is on, otherwise empty.
        setNoItems(listPedidos.size() == 0,
                "No hay pedidos",
                fab.getVisibility() == View.VISIBLE ? "Utilice el botón + para crear un nuevo pedido" : app.filterPedidos ? "sin enviar" : "",
                R.drawable.ic_pedidos);
    }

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
     * Managers see every order with a positive id; other users see only their own agent's orders.
     * A selected client narrows the list further. With filterPedidos only ids from 2000000000 on are
     * kept, which the empty-list text labels "sin enviar". The LEFT JOIN keeps orders whose client
     * row is absent, leaving nombreComercial null.
     */
    private ArrayList<AtemPedido> fillFromDb() {

        AtemPedido pedido;
        listPedidos = new ArrayList<>();

        int cliente_id = 0;
        if (app.cliente != null)
            cliente_id = app.cliente.id;

        ConexionSQLiteHelper conn = Utils.getDBconn(getContext());
        SQLiteDatabase db = conn.getReadableDatabase();
        // Rows come newest id first.
        Cursor cursor = db.rawQuery("SELECT p.id,p.cliente_id,p.agente_id,p.direccion_id,p.numProductos,p.totalProductos,p.notas,p.modificado,p.eliminado,c.nombreComercial FROM "
                + "v_pedidosVivos p LEFT JOIN  Clientes c ON p.cliente_id= c.id WHERE " + (app.usuario.modoGerente() ? "p.id>0" : "p.agente_id=" + app.usuario.agente_id) + (cliente_id == 0 ? "" : " AND p.cliente_id="  + cliente_id) + " "
                + (app.filterPedidos ? " AND p.id>=2000000000" : "") + " ORDER BY p.id DESC", null);

        while (cursor.moveToNext()) {

            pedido = new AtemPedido();
            pedido.fillFromDB(cursor);
            listPedidos.add(pedido);
        }

        cursor.close();
        db.close();
        conn.close();

        return listPedidos;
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
        maInterface.showProgress(false, "pedidos");
    }
}
