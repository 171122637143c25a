package com.privivo.atem;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Binds clients to a RecyclerView and can narrow the list by a search string. listClientes holds
 * every client and filteredClientes is what is displayed; filter replaces the latter and calls
 * notifyDataSetChanged. Row clicks are forwarded to the external listener. The AppSingleton is
 * kept so each bind can check whether manager mode is active.
 */
public class AdapterClientes extends RecyclerView.Adapter<AdapterClientes.ViewHolderClientes> implements View.OnClickListener {

    public ArrayList<AtemCliente> listClientes;
    public ArrayList<AtemCliente> filteredClientes;
    AppSingleton app;
    private View.OnClickListener listener;

    public AdapterClientes(ArrayList<AtemCliente> listClientes, Context c) {
        this.listClientes = listClientes;
        // Both fields start as the same list object, so changes to the caller's list show until a
        // non-empty filter builds a new one.
        this.filteredClientes = this.listClientes;
        app = AppSingleton.getInstance(c);
    }

    @Override
    public ViewHolderClientes onCreateViewHolder(ViewGroup parent, int viewType) {
        View vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_cliente, parent, false);
        // Each row reports clicks to this adapter, which forwards the row View, so the listener
        // must derive the position itself.
        vista.setOnClickListener(this);
        return new AdapterClientes.ViewHolderClientes(vista);
    }

    @Override
    public void onBindViewHolder(ViewHolderClientes holder, final int post) {
        holder.AsignarDatos(this.filteredClientes.get(post));
    }

    @Override
    public int getItemCount() { return this.filteredClientes.size(); }

    public void setOnClickListener(View.OnClickListener listener) { this.listener = listener; }

    @Override
    public void onClick(View v) {
        if (listener != null)
            listener.onClick(v);
    }

    public void filter(String filterStr) {
        // An empty query restores the full list. Otherwise only clients with a non-null
        // nombreBuscar containing the lowercased query are kept, and nombreBuscar is compared as
        // stored, without lowercasing here.
        filterStr = filterStr.toLowerCase(Locale.getDefault());
        if (filterStr.length() == 0) {
            this.filteredClientes = this.listClientes;
        } else {
            ArrayList<AtemCliente> filteredList = new ArrayList<>();
            for (AtemCliente c : this.listClientes) {
                if (c.nombreBuscar!=null && c.nombreBuscar.contains(filterStr)) {
                    filteredList.add(c);
                }
            }
            this.filteredClientes = filteredList;
        }
        notifyDataSetChanged();
    }

    public class ViewHolderClientes extends RecyclerView.ViewHolder {

        TextView CNOMCOM;
        TextView CNOMCLI;
        TextView CCODCLI;
        TextView CCODAGE;

        public ViewHolderClientes(View itemView) {
            super(itemView);

            this.CNOMCOM = itemView.findViewById(R.id.CNOMCOM);
            this.CNOMCLI = itemView.findViewById(R.id.CNOMCLI);
            this.CCODCLI = itemView.findViewById(R.id.CCODCLI);
            this.CCODAGE = itemView.findViewById(R.id.CCODAGE);
        }

        public void AsignarDatos(AtemCliente datos) {
            String nombre = datos.nombre;

            // A saved, unsent potential client has no nombre yet. indexOf > 0 only flags "(MOROSO)"
            // after the first character, not at position 0. A
            // colour is set on every branch, so a recycled row never keeps a previous client's
            // colour.
            if ((nombre != null && nombre.indexOf("(MOROSO)") > 0) || datos.bloqueado) {
                this.CNOMCOM.setTextColor(Color.RED);
            } else if (datos.potencial) {
                this.CNOMCOM.setTextColor(Color.BLUE);
            } else {
                this.CNOMCOM.setTextColor(Color.BLACK);
            }

            this.CNOMCOM.setText(datos.nombreComercial);
            // A potential client shows the fixed label "Cliente potencial" instead of nombre.
            this.CNOMCLI.setText(datos.potencial ? "Cliente potencial" : datos.nombre);
            // The second line stays empty once enviado() holds, and reads "[No enviado]" until
            // then.
            this.CCODCLI.setText( datos.enviado() ? "" : "[No enviado]");
            // The agent id is written only when app.usuario.modoGerente() holds at bind time.
            if (app.usuario.modoGerente())
                this.CCODAGE.setText(String.valueOf(datos.agente_id));
        }
    }
}
