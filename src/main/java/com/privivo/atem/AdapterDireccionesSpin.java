/*
 * Supplies AtemDireccion rows to a list or spinner through the BaseAdapter contract, with
 * getCount, getItem and getView all reading the same listDirecciones by position. The modo value
 * fixed at construction picks one of two row looks inside getView: a one-line delivery label, or a
 * full address over three lines.
 */
package com.privivo.atem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterDireccionesSpin extends BaseAdapter {
    Context context;
    ArrayList<AtemDireccion> listDirecciones;
    LayoutInflater inflater;
    int modo;       // 0 = listado   1 = direcciones para pedidos

    public AdapterDireccionesSpin(ArrayList<AtemDireccion> lista, Context applicationContext, int m) {
        this.context = applicationContext;
        this.listDirecciones = lista;
        inflater = (LayoutInflater.from(applicationContext));
        modo = m;
    }

    /**
     * Same as the three-argument form with modo 0, so rows show the full address.
     */
    public AdapterDireccionesSpin(ArrayList<AtemDireccion> lista, Context applicationContext) {
        this.context = applicationContext;
        this.listDirecciones = lista;
        inflater = (LayoutInflater.from(applicationContext));
        modo = 0;
    }

    @Override
    public int getCount() {
        return listDirecciones.size();
    }

    @Override
    public Object getItem(int i) {
        return listDirecciones.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so an item's id changes if the list is reordered.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on each call and the passed-in view is not reused, so every row
        // starts from the layout's default visibility.
        view = inflater.inflate(R.layout.item_list_direccion, null);
        TextView tvdescripcion = view.findViewById(R.id.CNOMCOM);
        TextView tvdireccion1 = view.findViewById(R.id.direccion1);
        TextView tvdireccion2 = view.findViewById(R.id.direccion2);
        ImageView icon = view.findViewById(R.id.ivDireccion);
        View div = view.findViewById(R.id.divider);
        AtemDireccion adir = listDirecciones.get(i);
        view.setPadding(50,0,50,0);
        if (modo == 1) {
            tvdescripcion.setText("Entrega: " + adir.descripcion);
            tvdescripcion.setTextColor(context.getColor(R.color.secondaryTextColor));
            tvdireccion1.setVisibility(View.GONE);
            tvdireccion2.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            div.setVisibility(View.GONE);
        } else {
            tvdescripcion.setText(adir.descripcion);
            tvdireccion1.setText(adir.direccion);
            // Hides the title only when descripcion is the literal text "null".
            if (adir.descripcion.equals("null")) tvdescripcion.setVisibility(View.GONE);
            // Builds the second line as postal code, three spaces, town, a comma, three spaces and
            // province; e.g. 12345, A and B give "12345   A,   B".
            tvdireccion2.setText(adir.cpostal + "   " + adir.poblacion + ",   " + adir.provincia);
            icon.setVisibility(View.GONE);
        }
        return view;
    }
}
