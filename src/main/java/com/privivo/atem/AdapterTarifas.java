/*
 * Binds AtemTarifa entries to RecyclerView rows that show only the tariff name, forwarding each
 * row click through the adapter to a listener set with setOnClickListener.
 */
package com.privivo.atem;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterTarifas extends RecyclerView.Adapter<AdapterTarifas.ViewHolderTarifas> implements View.OnClickListener {
    ArrayList<AtemTarifa> listTarifas;
    private View.OnClickListener listener;
    AppSingleton app;

    public AdapterTarifas(ArrayList<AtemTarifa> l, Context c){
        this.listTarifas = l;
        app = AppSingleton.getInstance(c);
    }

    @Override
    public ViewHolderTarifas onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_tarifa, parent, false);
        view.setOnClickListener(this);
        return new ViewHolderTarifas(view);
    }

    @Override
    public void onBindViewHolder(ViewHolderTarifas holder, int i) {
        holder.AsignarDatos(listTarifas.get(i));
        // Because holders are recycled, non-last rows set the divider visible again and only the
        // final position hides it; e.g. with 5 tariffs, only position 4.
        if (i == listTarifas.size() - 1) holder.OcultaDivisor(); else holder.divider.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return listTarifas.size();
    }


    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Does nothing until setOnClickListener has supplied a listener.
        if (listener != null) listener.onClick(v);
    }

    public class ViewHolderTarifas extends RecyclerView.ViewHolder  {

        TextView tvCTARIFA;
        View divider;
        public ViewHolderTarifas(View itemView) {
            super(itemView);

            tvCTARIFA = itemView.findViewById(R.id.CTARIFA);
            divider = itemView.findViewById(R.id.divider);
        }

        public void AsignarDatos(AtemTarifa tarifa) {
            // The name is set on every bind, so a recycled holder never keeps a previous tariff's
            // text.
            tvCTARIFA.setText(tarifa.nombre);
        }

        /**
         * GONE also takes the divider's space out of the row layout.
         */
        public void OcultaDivisor() { divider.setVisibility(View.GONE); }
    }

}
