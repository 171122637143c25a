/*
 * Mirrors one receipt between the server's JSON and the local Recibos table: fillFromJSON or
 * fillFromDB loads the fields, and save writes them into a database the caller holds open.
 * loadFromDB refreshes an object whose id is already set by reading its row back over its own
 * connection.
 */
package com.privivo.atem;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import org.json.JSONObject;

public class AtemRecibo {
    public int id, cliente_id;
    public String recibo, cliente, estado;
    public float importe;
    public Date vencimiento;

    public AtemRecibo() {

    }

    public void fillFromJSON(JSONObject j) {
        this.id = j.optInt("id");
        this.cliente_id = j.optInt("cliente_id");
        this.recibo = Utils.json2string(j.optString("recibo"));
        this.cliente = Utils.json2string(j.optString("cliente"));
        this.estado = Utils.json2string(j.optString("estado"));
        // optDouble yields NaN when importe is missing, and save then stores that value.
        this.importe = (float) j.optDouble("importe");
        this.vencimiento = Utils.json2date(j.optString("vencimiento"));
    }

    public void fillFromDB(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.cliente_id = cursor.getInt(cursor.getColumnIndex("cliente_id"));
        this.recibo = cursor.getString(cursor.getColumnIndex("recibo"));
        this.cliente = cursor.getString(cursor.getColumnIndex("cliente"));
        this.estado = cursor.getString(cursor.getColumnIndex("estado"));
        this.importe = cursor.getFloat(cursor.getColumnIndex("importe"));
        this.vencimiento = Utils.seconds2Date(cursor.getLong(cursor.getColumnIndex("vencimiento")));
    }

    public void save(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("id", this.id);
        cv.put("cliente_id", this.cliente_id);
        cv.put("recibo", this.recibo);
        cv.put("cliente", this.cliente);
        cv.put("estado", this.estado);
        cv.put("importe", this.importe);
        cv.put("vencimiento", Utils.dateToseconds(this.vencimiento));
        // A row that conflicts with an existing one replaces it, so saving an already stored
        // receipt again overwrites it.
        db.insertWithOnConflict("Recibos", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void loadFromDB(Context cx) {
        ConexionSQLiteHelper con = Utils.getDBconn(cx);
        SQLiteDatabase db = con.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM Recibos WHERE id="+this.id, null);
        // If no row has this id, the fields stay unchanged; only the first row returned is read.
        if (cursor.moveToNext()) {
            this.fillFromDB(cursor);
        }
        cursor.close();
        db.close();
        con.close();
    }

}
