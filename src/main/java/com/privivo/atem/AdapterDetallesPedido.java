/*
 * Shows the lines of an order in a RecyclerView, with article name, quantity, total price and any
 * discount. The list is displayed as given, with no filtering. Row clicks go through this adapter
 * to the listener set by setOnClickListener, which receives the row View.
 */
package com.privivo.atem;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterDetallesPedido extends RecyclerView.Adapter<AdapterDetallesPedido.ViewHolderDetalles> implements View.OnClickListener {

    ArrayList<AtemDetallesPedido> listDetalles;
    private View.OnClickListener listener;

    public AdapterDetallesPedido(ArrayList<AtemDetallesPedido> listDetalles, Context c) {
        this.listDetalles = listDetalles;
    }

    @Override
    public ViewHolderDetalles onCreateViewHolder(ViewGroup parent, int viewType) {
        View vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_detalles_pedido, parent, false);
        vista.setOnClickListener(this);
        return new AdapterDetallesPedido.ViewHolderDetalles(vista);
    }

    @Override
    public void onBindViewHolder(ViewHolderDetalles holder, final int post) {
        holder.AsignarDatos(this.listDetalles.get(post));
        // Only the last row hides its divider. Others are reset to visible because rows are
        // recycled.
        if(post == this.listDetalles.size()-1) holder.OcultaDivisor(); else holder.divider.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() { return this.listDetalles.size(); }

    public void setOnClickListener(View.OnClickListener listener) { this.listener = listener; }

    @Override
    public void onClick(View v) {
        if (listener != null)
            listener.onClick(v);
    }

    public class ViewHolderDetalles extends RecyclerView.ViewHolder {

        TextView CDETALLE;
        TextView tvCantidad, tvPrecioTotal, tvDescuento;
        View divider;

        public ViewHolderDetalles(View itemView) {
            super(itemView);

            this.CDETALLE = itemView.findViewById(R.id.CDETALLE);
            this.tvCantidad = itemView.findViewById(R.id.cantidad);
            this.tvPrecioTotal = itemView.findViewById(R.id.precioTotal);
            this.tvDescuento = itemView.findViewById(R.id.descuento);
            this.divider = itemView.findViewById(R.id.divider);
        }

        public void AsignarDatos(AtemDetallesPedido datos){
            this.CDETALLE.setText(datos.articulo);
            // Quantity is shown with an "x" prefix, so 3 reads "x3".
            this.tvCantidad.setText("x" + String.valueOf(datos.cantidad));
            // The total is formatted by Utils.floatSpanish, followed by " €".
            this.tvPrecioTotal.setText( Utils.floatSpanish(datos.precioTotal) + " €");
            // The discount text appears only when descuento is above 0, formatted by
            // Utils.floatNoDecimal inside "(-…%)". A zero or negative discount leaves the field
            // empty, which also clears text left on a recycled row.
            this.tvDescuento.setText( datos.descuento > 0 ? "(-"+ Utils.floatNoDecimal(datos.descuento) + "%)" : "");
            // Every bind logs the line's id under the tag "DEVTAG", including rebinds while
            // scrolling.
            Log.i("DEVTAG", String.valueOf(datos.id));
        }

        public void OcultaDivisor(){
            // INVISIBLE keeps the divider's space on the last row, unlike the GONE used by the
            // other adapters.
            this.divider.setVisibility(View.INVISIBLE);
        }

    }
}
