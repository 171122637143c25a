/*
 * Lists a client's addresses in a RecyclerView. Each row shows an optional description, the street
 * line and a combined postcode, town and province line. The list is shown as given, and row clicks
 * are forwarded to an external listener.
 */
package com.privivo.atem;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterDirecciones extends RecyclerView.Adapter<AdapterDirecciones.ViewHolderDirecciones> implements View.OnClickListener {

    ArrayList<AtemDireccion> listDirecciones;
    private View.OnClickListener listener;

    public AdapterDirecciones(ArrayList<AtemDireccion> listDirecciones, Context c) {
        this.listDirecciones = listDirecciones;
    }

    @Override
    public ViewHolderDirecciones onCreateViewHolder(ViewGroup parent, int viewType) {
        View vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_direccion, parent, false);
        vista.setOnClickListener(this);
        // Each row sends clicks to this adapter, which hands the row View to the listener set
        // through setOnClickListener.
        return new AdapterDirecciones.ViewHolderDirecciones(vista);
    }

    @Override
    public void onBindViewHolder(ViewHolderDirecciones holder, final int post) {
        holder.AsignarDatos(this.listDirecciones.get(post));
        // The last row hides its divider with GONE, and every other row sets it visible again
        // because views are recycled.
        if(post == this.listDirecciones.size()-1) holder.OcultaDivisor(); else holder.divider.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() { return this.listDirecciones.size(); }

    public void setOnClickListener(View.OnClickListener listener) { this.listener = listener; }

    @Override
    public void onClick(View v) {
        if (listener != null)
            listener.onClick(v);
    }

    public class ViewHolderDirecciones extends RecyclerView.ViewHolder {

        TextView tvCNOMCOM;
        TextView tvDireccion1;
        TextView tvDireccion2;
        ImageView ivDireccion;
        View divider;

        public ViewHolderDirecciones(View itemView) {
            super(itemView);

            this.tvCNOMCOM = itemView.findViewById(R.id.CNOMCOM);
            this.tvDireccion1 = itemView.findViewById(R.id.direccion1);
            this.tvDireccion2 = itemView.findViewById(R.id.direccion2);
            this.divider = itemView.findViewById(R.id.divider);
        }

        public void AsignarDatos(AtemDireccion datos){

            this.tvCNOMCOM.setText(datos.descripcion);
            // A description stored as the literal text "null" hides the name row, and any other
            // shows it. descripcion must
            // not be Java null, since equals is called on it.
            this.tvCNOMCOM.setVisibility(datos.descripcion.equals("null") ? View.GONE : View.VISIBLE);
            this.tvDireccion1.setText(datos.direccion);
            // The three parts are joined with fixed spacing, so "28001", "Madrid", "Madrid" gives
            // "28001   Madrid,   Madrid". Null fields appear as the text "null".
            this.tvDireccion2.setText( datos.cpostal + "   " + datos.poblacion + ",   " + datos.provincia);

        }

        public void OcultaDivisor(){
            this.divider.setVisibility(View.GONE);
        }

    }
}
