/*
 * Lists AtemRecibo receipts in a RecyclerView and lets them be narrowed by client name. All
 * binding and counting read filteredRecibos, which starts as the same list object as listRecibos
 * and is replaced by filter, while listRecibos stays the unfiltered source. Row clicks go through
 * the adapter to an optional external listener.
 */
package com.privivo.atem;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class AdapterRecibos extends RecyclerView.Adapter<AdapterRecibos.ViewHolderRecibos> implements View.OnClickListener {
    ArrayList<AtemRecibo> listRecibos;
    ArrayList<AtemRecibo> filteredRecibos;
    private View.OnClickListener listener;
    AppSingleton app;
    boolean mostrarCliente;

    public AdapterRecibos(ArrayList<AtemRecibo> l, Context c, boolean conCliente){
        this.listRecibos = l;
        // Both fields point to one list until the first non-empty filter, so the adapter sees the
        // caller's list directly.
        this.filteredRecibos = l;
        this.mostrarCliente = conCliente;
        app = AppSingleton.getInstance(c);
    }

    @Override
    public ViewHolderRecibos onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_recibo, parent, false);
        view.setOnClickListener(this);
        return new ViewHolderRecibos(view);
    }

    @Override
    public void onBindViewHolder(ViewHolderRecibos holder, int i) {
        holder.AsignarDatos(filteredRecibos.get(i));
        // Uses the filtered size, so the hidden divider is the one on the last visible row; other
        // rows reset it because holders are recycled.
        if (i == filteredRecibos.size() - 1) holder.OcultaDivisor(); else holder.divider.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return filteredRecibos.size();
    }


    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) listener.onClick(v);
    }

    public class ViewHolderRecibos extends RecyclerView.ViewHolder  {

        TextView tvCNOMCOM, tvCCRECIBO, tvCVENCIMIENTO, tvCIMPORTE;
        View divider;

        public ViewHolderRecibos(View itemView) {
            super(itemView);
            tvCNOMCOM = itemView.findViewById(R.id.CNOMCOM);
            tvCCRECIBO = itemView.findViewById(R.id.CRECIBO);
            tvCVENCIMIENTO = itemView.findViewById(R.id.CVENCIMIENTO);
            tvCIMPORTE = itemView.findViewById(R.id.CIMPORTE);
            divider = itemView.findViewById(R.id.divider2);
        }

        public void AsignarDatos(AtemRecibo r) {
            if (mostrarCliente) {
                tvCNOMCOM.setText(r.cliente);
            } else {
                tvCNOMCOM.setVisibility(View.GONE);
            }
            tvCCRECIBO.setText(r.recibo);
            tvCVENCIMIENTO.setText(Utils.dateSpanish(r.vencimiento));
            tvCIMPORTE.setText(Utils.euros(r.importe));
        }

        public void OcultaDivisor() { divider.setVisibility(View.GONE); }
    }

    /**
     * Rebuilds filteredRecibos from listRecibos on each call, then redraws the whole list. An
     * empty query restores the full list; otherwise a receipt is kept when its client name, after
     * Utils.removeDiacriticalMarks and lowercasing, contains the lowercased query, e.g. the query
     * "Ana" keeps a client whose processed name contains "ana".
     */
    public void filter(String texto) {
        texto = texto.toLowerCase(Locale.getDefault());
        if (texto.length() == 0) {
            filteredRecibos = listRecibos;
        } else {
            ArrayList<AtemRecibo> arrayList = new ArrayList<AtemRecibo>();
            for (AtemRecibo r : listRecibos) {
                String cliente = Utils.removeDiacriticalMarks(r.cliente);
                if (cliente.toLowerCase().contains(texto)){
                    arrayList.add(r);
                }
            }
            filteredRecibos = arrayList;
        }
        notifyDataSetChanged();
    }

}
