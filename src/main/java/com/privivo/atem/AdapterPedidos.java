/*
 * Binds AtemPedido orders to RecyclerView rows showing the client name, product count, total in
 * euros and send state, and forwards row clicks to a listener set from outside. The agent id
 * column is filled in only when the AppSingleton user is in manager mode.
 */
package com.privivo.atem;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterPedidos  extends RecyclerView.Adapter<AdapterPedidos.ViewHolderPedidos> implements View.OnClickListener {
    ArrayList<AtemPedido> listPedidos;
    private View.OnClickListener listener;
    AppSingleton app;

    public AdapterPedidos (ArrayList<AtemPedido> l, Context c){
        this.listPedidos = l;
        app = AppSingleton.getInstance(c);
    }

    @Override
    public ViewHolderPedidos onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_pedido, parent, false);
        view.setOnClickListener(this);
        return new ViewHolderPedidos(view);
    }

    @Override
    public void onBindViewHolder(ViewHolderPedidos holder, int i) {
        holder.AsignarDatos(listPedidos.get(i));
        // Resets the divider on every bind because holders are recycled; only the last position
        // hides it.
        if (i == listPedidos.size() - 1) holder.OcultaDivisor(); else holder.divider.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return listPedidos.size();
    }


    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Routing through the adapter lets one listener serve all rows; nothing happens if none is
        // set.
        if (listener != null) listener.onClick(v);
    }

    public class ViewHolderPedidos extends RecyclerView.ViewHolder  {

        TextView tvCCODAGE, tvCNOMCOM, tvTotalProductos, tvEnviado, tvNumProductos;
        View divider;

        public ViewHolderPedidos(View itemView) {
            super(itemView);

            tvCCODAGE = itemView.findViewById(R.id.CCODAGE);
            tvCNOMCOM = itemView.findViewById(R.id.CNOMCOM);
            tvEnviado = itemView.findViewById(R.id.enviado);
            tvTotalProductos = itemView.findViewById(R.id.totalProductos);
            tvNumProductos = itemView.findViewById(R.id.numProductos);
            divider = itemView.findViewById(R.id.divider);
        }

        public void AsignarDatos(AtemPedido p) {
            tvCNOMCOM.setText(p.cliente);
            // Shows the count in parentheses, e.g. 4 products give "(4)".
            tvNumProductos.setText("("+Integer.toString(p.numProductos)+")");
            tvTotalProductos.setText(Utils.floatSpanish(p.totalProductos)+" €");
            // Orders whose enviado() is false show "[No enviado]" instead of the modification
            // date.
            tvEnviado.setText(p.enviado() ? Utils.dateSpanish(p.modificado) : "[No enviado]");
            if (app.usuario.modoGerente()) tvCCODAGE.setText(String.valueOf(p.agente_id));
        }

        /**
         * INVISIBLE rather than GONE, so the last row keeps the divider's space in its layout.
         */
        public void OcultaDivisor() { divider.setVisibility(View.INVISIBLE); }
    }

}
