/*
 * Binds a list of articles to a RecyclerView, showing name, origin, reference, price and a locally
 * stored photo. listArticulos holds every article, while filteredArticulos is what is displayed
 * and counted; filter rebuilds it and refreshes the view. Photos are read from the app's files
 * directory, where AcercaFragment saves downloaded images under their foto names. Row clicks are
 * forwarded to the listener set through setOnClickListener.
 */
package com.privivo.atem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class AdapterArticulos extends RecyclerView.Adapter<AdapterArticulos.ViewHolderArticulos> implements View.OnClickListener {

    public ArrayList<AtemArticulo> listArticulos;
    public ArrayList<AtemArticulo> filteredArticulos;
    private View.OnClickListener listener;
    File internalStorage;

    public AdapterArticulos(ArrayList<AtemArticulo> listArticulos, Context context) {
        this.listArticulos = listArticulos;
        // Until filter runs with a non-empty query, both fields refer to the same list object.
        this.filteredArticulos = this.listArticulos;
        internalStorage = context.getFilesDir();
    }

    @Override
    public ViewHolderArticulos onCreateViewHolder(ViewGroup parent, int viewType) {
        View vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_articulo, parent, false);
        // Every row reports clicks to this adapter, which passes the row View on, so the receiver
        // must work out the position itself.
        vista.setOnClickListener(this);
        return new AdapterArticulos.ViewHolderArticulos(vista);
    }

    @Override
    public void onBindViewHolder(ViewHolderArticulos holder, int post) {
        holder.AsignarDatos(this.filteredArticulos.get(post));
        // The divider is set visible again on other rows because recycled views may have had it
        // hidden as a last row.
        if(post == this.filteredArticulos.size()-1) holder.OcultaDivisor(); else holder.divider.setVisibility(View.VISIBLE);
    }

    public void filter(String filterStr) {
        // The query is lowercased once here. detalle is compared after
        // Utils.removeDiacriticalMarks and lowercasing, while referencia is compared as stored.
        // For example, "Rioja" matches a detalle containing "rioja".
        filterStr = filterStr.toLowerCase(Locale.getDefault());
        if (filterStr.length() == 0) {
            // An empty query restores the full list itself rather than a copy. A null query would
            // throw at toLowerCase.
            this.filteredArticulos = this.listArticulos;
        } else {
            ArrayList<AtemArticulo> filteredList = new ArrayList<>();
            for (AtemArticulo a : this.listArticulos) {
                String nombreArticulo = Utils.removeDiacriticalMarks(a.detalle);
                if (nombreArticulo.toLowerCase().contains(filterStr) || a.referencia.contains(filterStr)) {
                    filteredList.add(a);
                }
            }
            this.filteredArticulos = filteredList;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() { return this.filteredArticulos.size(); }

    public void setOnClickListener(View.OnClickListener listener) { this.listener = listener; }

    @Override
    public void onClick(View v) {
        if (listener != null)
            listener.onClick(v);
    }

    public class ViewHolderArticulos extends RecyclerView.ViewHolder {

        TextView tvCDETALLE, tvCREF, tvDORIGEN, tvNPVP;
        View divider;
        ImageView ivCIMAGEN;

        public ViewHolderArticulos(View itemView) {
            super(itemView);

            this.tvCDETALLE = itemView.findViewById(R.id.CDETALLE);
            this.tvDORIGEN = itemView.findViewById(R.id.DORIGEN);
            this.tvCREF = itemView.findViewById(R.id.CREF);
            this.tvNPVP = itemView.findViewById(R.id.NPVP);
            this.ivCIMAGEN = itemView.findViewById(R.id.ivCIMAGEN);
            this.divider = itemView.findViewById(R.id.divider);
        }

        public void AsignarDatos(AtemArticulo datos){
            this.tvCDETALLE.setText(datos.detalle);
            this.tvDORIGEN.setText(datos.dorigen);
            this.tvCREF.setText(datos.referencia);
            this.tvNPVP.setText(Utils.euros(datos.tarifa));

            // Articles with no foto get the placeholder bottle, and so do those whose foto is named
            // but not yet in internal storage.
            if (datos.foto==null || datos.foto.isEmpty()) {
                this.ivCIMAGEN.setImageResource(R.drawable.bottle_wine);
            } else {
                // The path is built from getFilesDir() as captured in the constructor.
                File f = new File(internalStorage, datos.foto);
                if (f.exists()) {
                    // Each bind decodes the stored file at full size.
                    Bitmap bMap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    this.ivCIMAGEN.setImageBitmap(bMap);
                } else {
                    this.ivCIMAGEN.setImageResource(R.drawable.bottle_wine);
                }
            }
        }

        public void OcultaDivisor(){
            this.divider.setVisibility(View.GONE);
        }

    }

}
