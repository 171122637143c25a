/*
 * Represents one order line, kept in the local DetallesPedido table and also serialised by hand
 * into a JSON object through toString. toString, save and saveTemp each call calculaTotales first,
 * so the precioTotal they output reflects cantidad, precioUnitario and descuento at that moment
 * rather than an earlier value. An id of 2000000000 or more marks a line not yet sent; saveTemp
 * assigns a random id from Utils.getRandomId when none is set, and deleteTemp only removes lines
 * in the temporary range.
 */
package com.privivo.atem;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import org.json.JSONObject;

public class AtemDetallesPedido  {

    public int id;
    public int pedido_id;
    public int articulo_id;
    public String articulo;
    public String referencia;
    public float tarifa;
    public int cantidad;
    public float precioUnitario;
    public float descuento;
    public float precioTotal;
    public Date modificado;
    public Date eliminado;

    @Override
    public String toString() {
        // Recomputing here means toString also changes precioTotal on the object.
        calculaTotales();

        // The JSON is built by concatenation: articulo_id is wrapped in quotes and sent as a
        // string such as "42", text fields are escaped with JSONObject.quote, and numbers use Java
        // float formatting such as 24.0.
        return "{" +
                "\"articulo_id\":" + '"'+ articulo_id + '"'  + "," +
                "\"articulo\":" + JSONObject.quote(articulo) + "," +
                "\"referencia\":" + JSONObject.quote(referencia) + "," +
                "\"tarifa\":"+tarifa + "," +
                "\"cantidad\":"+cantidad + "," +
                "\"precioUnitario\":"+precioUnitario + "," +
                "\"descuento\":"+descuento + "," +
                "\"precioTotal\":"+precioTotal +
                "}";
    }

    public int saveTemp(SQLiteDatabase db, int pedido_id ) {
        // Recibe la base de datos
        // Devuelve el id del registro de detalle de pedido grabado

        // Calcula el total
        calculaTotales();
        // Ponemos id si no tiene y lo guardamos
        if(id == 0) id = Utils.getRandomId();
        ContentValues values = new ContentValues();
        values.put("id", id);
        // The pedido_id argument is written instead of the field, so the stored row can point at a
        // different order than this.pedido_id, which is left unchanged.
        values.put("pedido_id", pedido_id);
        values.put("articulo_id", articulo_id);
        values.put("articulo", articulo);
        values.put("referencia", referencia);
        values.put("tarifa", tarifa);
        values.put("cantidad", cantidad);
        values.put("precioUnitario", precioUnitario);
        values.put("descuento", descuento);
        values.put("precioTotal", precioTotal);
        values.put("modificado", Utils.dateToseconds(modificado));
        values.put("eliminado", Utils.dateToseconds(eliminado));

        db.insertWithOnConflict("DetallesPedido", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        // Returns the id, which is the newly generated one when the line had none.
        return id;

    }

    public boolean enviado(){
        // Devuelve verdadero si la línea ya ha sido enviada, es decir si su id no alcanza la frontera de ids temporales
        if (id == 0) return false;
        // For example 0 is unsent, 150 is sent and 2000000005 is a temporary, unsent line.
        return (id < 2000000000);
    }

    public void deleteTemp(SQLiteDatabase db) {
        if (id < 2000000000) return; // Solo lo borramos si es temporal
        db.delete("DetallesPedido", "id=" + id, null);
    }

    public void calculaTotales(){
        // descuento is a percentage: 3 units at 10.0 with descuento 20 give 3 × 10 × (80/100) =
        // 24.0. A descuento of 100 gives 0, and a NaN in any input makes the total NaN.
        precioTotal = cantidad * precioUnitario * ((100F - descuento)/100F);
    }

    /**
     * Copies every field including id and pedido_id, so this object then refers to the same stored
     * row as detalle; precioTotal is copied, not recomputed.
     */
    public void actualiza( AtemDetallesPedido detalle ) {
        // Actualiza la línea con los datos de la pasada como parámetro, para poder modificarla desde otro sitio
        id = detalle.id;
        pedido_id = detalle.pedido_id;
        articulo_id = detalle.articulo_id;
        articulo = detalle.articulo;
        referencia = detalle.referencia;
        tarifa = detalle.tarifa;
        cantidad = detalle.cantidad;
        precioUnitario = detalle.precioUnitario;
        descuento = detalle.descuento;
        precioTotal = detalle.precioTotal;
        modificado = detalle.modificado;
        eliminado = detalle.eliminado;
    }

    public void fillFromJSON( JSONObject data ) {
        id = data.optInt("id");
        pedido_id = data.optInt("pedido_id");
        articulo_id = data.optInt("articulo_id");
        // Text fields here come straight from optString without Utils.json2string, so a missing
        // key becomes an empty string.
        articulo = data.optString("articulo");
        referencia = data.optString("referencia");
        tarifa= (float)data.optDouble("tarifa");
        cantidad = data.optInt("cantidad");
        precioUnitario = (float)data.optDouble("precioUnitario");
        descuento =(float) data.optDouble("descuento");
        precioTotal =(float) data.optDouble("precioTotal");
        modificado = Utils.json2date(data.optString("modificado"));
        eliminado = Utils.json2date(data.optString("eliminado"));
    }

    public void fillFromDB(Cursor cursor) {
        // Lee los datos del cursor y los escribe en los atributos correspondientes del objeto

        id = cursor.getInt(cursor.getColumnIndex("id"));
        pedido_id = cursor.getInt(cursor.getColumnIndex("pedido_id"));
        articulo_id = cursor.getInt(cursor.getColumnIndex("articulo_id"));
        articulo = cursor.getString(cursor.getColumnIndex("articulo"));
        referencia = cursor.getString(cursor.getColumnIndex("referencia"));
        tarifa = cursor.getFloat(cursor.getColumnIndex("tarifa"));
        cantidad = cursor.getInt(cursor.getColumnIndex("cantidad"));
        precioUnitario = cursor.getFloat(cursor.getColumnIndex("precioUnitario"));
        descuento = cursor.getFloat(cursor.getColumnIndex("descuento"));
        precioTotal = cursor.getFloat(cursor.getColumnIndex("precioTotal"));
        modificado = Utils.seconds2Date(cursor.getLong(cursor.getColumnIndex("modificado")));
        eliminado = Utils.seconds2Date(cursor.getLong(cursor.getColumnIndex("eliminado")));
    }


    public void save(SQLiteDatabase db ) {
        // Recibe la base de datos

        // Calcula el total por si no lo trae ya relleno
        calculaTotales();

        // Unlike saveTemp, save keeps the current id, even 0, and writes this.pedido_id.
        ContentValues values = new ContentValues();

        values.put("id", id);
        values.put("pedido_id", pedido_id);
        values.put("articulo_id", articulo_id);
        values.put("articulo", articulo);
        values.put("referencia", referencia);
        values.put("tarifa", tarifa);
        values.put("cantidad", cantidad);
        values.put("precioUnitario", precioUnitario);
        values.put("descuento", descuento);
        values.put("precioTotal", precioTotal);
        values.put("modificado", Utils.dateToseconds(modificado));
        values.put("eliminado", Utils.dateToseconds(eliminado));

        db.insertWithOnConflict("DetallesPedido", null, values, SQLiteDatabase.CONFLICT_REPLACE);

    }

}
