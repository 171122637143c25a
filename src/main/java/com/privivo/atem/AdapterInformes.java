/*
 * Binds AtemInforme entries to RecyclerView rows, showing the report text, the send date or a
 * not-sent marker, and optionally the client name. Every row view sends its clicks to the adapter
 * itself, which forwards them to whatever listener was given to setOnClickListener. The agent id
 * is filled in only when the AppSingleton user is in manager mode.
 */
package com.privivo.atem;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterInformes extends RecyclerView.Adapter<AdapterInformes.ViewHolderInformes> implements View.OnClickListener {
    ArrayList<AtemInforme> listInformes;
    private View.OnClickListener listener;
    AppSingleton app;
    boolean mostrarCliente;

    public AdapterInformes (ArrayList<AtemInforme> l, Context c, boolean conCliente){
        this.listInformes = l;
        this.mostrarCliente = conCliente;
        // Kept so each bind can check the current user's manager mode.
        app = AppSingleton.getInstance(c);
    }

    @Override
    public ViewHolderInformes onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_informe, parent, false);
        view.setOnClickListener(this);
        return new ViewHolderInformes(view);
    }

    @Override
    public void onBindViewHolder(ViewHolderInformes holder, int i) {
        holder.AsignarDatos(listInformes.get(i));
        // Holders are recycled, so non-last rows must set the divider visible again; otherwise a
        // holder that once showed the last item would keep its divider hidden. With 3 reports,
        // position 2 hides it and positions 0 and 1 show it.
        if (i == listInformes.size() - 1) holder.OcultaDivisor(); else holder.divider.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return listInformes.size();
    }


    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before a listener is set are dropped.
        if (listener != null) listener.onClick(v);
    }

    public class ViewHolderInformes extends RecyclerView.ViewHolder  {

        TextView tvCCODAGE, tvCNOMCOM, tvtexto, tvEnviado;
        View divider;

        public ViewHolderInformes(View itemView) {
            super(itemView);
            tvCCODAGE = itemView.findViewById(R.id.CCODAGE);
            tvCNOMCOM = itemView.findViewById(R.id.CNOMCOM);
            tvEnviado = itemView.findViewById(R.id.enviado);
            tvtexto = itemView.findViewById(R.id.CCODCLI);
            divider = itemView.findViewById(R.id.divider);
        }

        public void AsignarDatos(AtemInforme i) {
            if (mostrarCliente) {
                tvCNOMCOM.setText(i.cliente);
            } else {
                tvCNOMCOM.setVisibility(View.GONE);
            }
            tvtexto.setText(i.texto);
            // Reports whose enviado() is false show "[No enviado]" instead of the modification
            // date.
            tvEnviado.setText(i.enviado() ? Utils.dateSpanish(i.modificado) : "[No enviado]");
            if (app.usuario.modoGerente()) tvCCODAGE.setText(String.valueOf(i.agente_id));
        }

        public void OcultaDivisor() { divider.setVisibility(View.GONE); }
    }

}
