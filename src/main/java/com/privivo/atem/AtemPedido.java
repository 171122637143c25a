/*
 * Holds one order with its detail lines and moves it between the server's JSON, the local Pedidos
 * and DetallesPedido tables, and a JSON string for sending. Editing goes through eliminarDetalle
 * or actualizarDetalle, and both end in calculaTotales so numProductos and totalProductos follow
 * the lines. saveTemp also recalculates before it writes the order row, then writes each line on
 * the same connection. fillFromDB reads only the order row, so fillDetallesFromDB has to be called
 * afterwards to load the lines. As with reports, an id of 2000000000 or more marks a local copy,
 * and only those copies are removed by deleteTemp.
 */
package com.privivo.atem;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class AtemPedido {
    public int id, agente_id, cliente_id, direccion_id;
    public String cliente;
    public int numProductos;
    public float totalProductos;
    public String notas;
    public Date modificado, eliminado;
    /**
     * Lines of the order; the constructor creates the list empty so the loops below never meet
     * null.
     */
    public ArrayList<AtemDetallesPedido> detalles;
    public boolean editando;

    public AtemPedido() {
        detalles = new ArrayList<AtemDetallesPedido>();
    }

    @Override
    public String toString() {
        StringBuilder det = new StringBuilder();
        for (int i=0; i<detalles.size(); i++) {
            det.append(detalles.get(i).toString());
            if (i < (detalles.size()-1))
                det.append(",");
        }

        // Built by concatenation. cliente_id is written as a quoted string and the other numbers
        // bare, notas is escaped and quoted by JSONObject.quote, and detalles joins each line's
        // toString with commas, which gives "detalles":[] when there are no lines; id, cliente and
        // the dates are left out of the text.
        String pedido = "{\"cliente_id\":\"" + this.cliente_id + "\"," +
                "\"notas\":" + JSONObject.quote(this.notas) + "," +
                "\"agente_id\":" + this.agente_id + "," +
                "\"direccion_id\":" + this.direccion_id + "," +
                "\"numProductos\":" + this.numProductos + "," +
                "\"totalProductos\":" + this.totalProductos + "," +
                "\"detalles\":[" + det.toString() + "]}";
        return pedido;
    }

    /**
     * Uses the same comma join as toString: three lines give [a,b,c] and no lines give [].
     */
    public String getDetallesJSON() {
        StringBuilder det = new StringBuilder();
        for (int i=0; i<detalles.size(); i++) {
            det.append(detalles.get(i).toString());
            if (i < (detalles.size()-1))
                det.append(",");
        }
        return "[" + det.toString() + "]";
    }

    public int saveTemp(Context cx) {
        // Guarda un pedido en la BD temporal.
        ConexionSQLiteHelper con = Utils.getDBconn(cx);
        SQLiteDatabase db = con.getWritableDatabase();
        // Totals are refreshed first so the stored numProductos and totalProductos match the
        // current lines.
        this.calculaTotales();
        if (this.id == 0)
            this.id = Utils.getRandomId();
        ContentValues cv = new ContentValues();
        cv.put("id", this.id);
        cv.put("agente_id", this.agente_id);
        cv.put("cliente_id", this.cliente_id);
        cv.put("direccion_id", this.direccion_id);
        cv.put("notas", this.notas);
        cv.put("totalProductos", this.totalProductos);
        cv.put("numProductos", this.numProductos);
        cv.put("modificado", Utils.dateToseconds(this.modificado));
        // REPLACE deletes and reinserts a clashing row, so columns not put here, such as
        // eliminado, take their column defaults on each temporary save.
        db.insertWithOnConflict("Pedidos", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        // Each line is written with this.id as its order id, which is why the id has to be
        // assigned above before this loop.
        for (int i=0; i<this.detalles.size(); i++)
            this.detalles.get(i).saveTemp(db, this.id);
        con.close();
        return this.id;
    }

    public boolean enviado() {
        if (this.id == 0)
            return false;
        // Los pedidos o informes enviados tienen un id<2000000000

        return (this.id >= 2000000000) ? false : true;
    }

    public void deleteTemp(Context cx) {
        // Borra un pedido y sus detalles de la BD Temporal
        if (this.id < 2000000000) {
            return;
        }
        ConexionSQLiteHelper con = Utils.getDBconn(cx);
        SQLiteDatabase db = con.getWritableDatabase();
        db.delete("Pedidos", "id="+this.id, null);
        // The order row is deleted first, then each line in the list deletes itself through the
        // same open database before the connection is closed.
        for (int i=0; i<detalles.size(); i++)
            detalles.get(i).deleteTemp(db);
        con.close();
    }

    /**
     * Each line recomputes its own totals first, then its cantidad and precioTotal are summed:
     * lines with cantidad 2 and precioTotal 10.5 and with cantidad 3 and precioTotal 4.0 give
     * numProductos 5 and totalProductos 14.5.
     */
    public void calculaTotales() {
        this.totalProductos = 0;
        this.numProductos = 0;
        for (int i=0; i<detalles.size(); i++) {
            AtemDetallesPedido d = detalles.get(i);
            d.calculaTotales();
            this.numProductos += d.cantidad;
            this.totalProductos += d.precioTotal;
        }
    }

    public void eliminarDetalle(int id) {
        // Lines are matched by id and taken out of the list only; the database changes on the next
        // saveTemp.
        for (int i=0; i<detalles.size(); i++)
            if (detalles.get(i).id == id)
                detalles.remove(i);
        this.calculaTotales();
    }

    public void actualizarDetalle(AtemDetallesPedido detalle) {
        // Each line with the same id takes the given detalle's values through actualiza, and the
        // totals are recalculated afterwards.
        for (int i=0; i<detalles.size(); i++)
            if (detalles.get(i).id == detalle.id)
                detalles.get(i).actualiza(detalle);
        this.calculaTotales();
    }

    /**
     * numProductos and totalProductos are taken from the server as sent, with no recalculation,
     * and no lines are read here; a missing totalProductos gives NaN through optDouble.
     */
    public void fillFromJSON(JSONObject j) {
        this.id = j.optInt("id");
        this.cliente_id = j.optInt("cliente_id");
        this.agente_id = j.optInt("agente_id");
        this.direccion_id = j.optInt("direccion_id");
        this.notas = j.optString("notas");
        this.modificado =  Utils.json2date(j.optString("modificado"));
        this.eliminado = Utils.json2date(j.optString("eliminado"));
        this.numProductos = j.optInt("numProductos");
        this.totalProductos = (float) j.optDouble("totalProductos");
    }

    public void fillFromDB(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.cliente_id = cursor.getInt(cursor.getColumnIndex("cliente_id"));
        this.agente_id = cursor.getInt(cursor.getColumnIndex("agente_id"));
        this.direccion_id = cursor.getInt(cursor.getColumnIndex("direccion_id"));
        this.cliente = cursor.getString(cursor.getColumnIndex("nombreComercial"));
        this.notas = cursor.getString(cursor.getColumnIndex("notas"));
        this.modificado = Utils.seconds2Date(cursor.getLong(cursor.getColumnIndex("modificado")));
        this.eliminado =  Utils.seconds2Date(cursor.getLong(cursor.getColumnIndex("eliminado")));
        this.numProductos = cursor.getInt(cursor.getColumnIndex("numProductos"));
        this.totalProductos = cursor.getFloat(cursor.getColumnIndex("totalProductos"));
    }

    public void fillDetallesFromDB(Context cx) {
        // With id 0 there are no stored lines, so the list is left as it is.
        if (this.id == 0)
            return;
        ConexionSQLiteHelper con = Utils.getDBconn(cx);
        SQLiteDatabase bd = con.getReadableDatabase();
        // The list is cleared first so repeated calls don't duplicate lines, and the query skips
        // any line whose eliminado is set.
        detalles.clear();
        String selSQL = "SELECT * FROM DetallesPedido WHERE eliminado is null AND pedido_id=" + Integer.toString(this.id);
        Cursor c = bd.rawQuery(selSQL, null);
        while (c.moveToNext()) {
            AtemDetallesPedido d = new AtemDetallesPedido();
            d.fillFromDB(c);
            detalles.add(d);
        }
        c.close();
        bd.close();
        con.close();
    }

    /**
     * Unlike saveTemp, this writes only the order row, includes eliminado, and stores the totals
     * already in the fields without recalculating; the caller owns the open database.
     */
    public void save(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("id", this.id);
        cv.put("cliente_id", this.cliente_id);
        cv.put("agente_id", this.agente_id);
        cv.put("direccion_id", this.direccion_id);
        cv.put("notas", this.notas);
        cv.put("modificado", Utils.dateToseconds(this.modificado));
        cv.put("eliminado", Utils.dateToseconds(this.eliminado));
        cv.put("numProductos", this.numProductos);
        cv.put("totalProductos", this.totalProductos);
        db.insertWithOnConflict("Pedidos", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
