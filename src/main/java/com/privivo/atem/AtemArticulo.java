/*
 * Maps one article record between three forms: a server JSON object, a row of the local Articulos
 * table, and these public fields. fillFromJSON and fillFromDB each overwrite every field from
 * their source, save writes all fields back as one row, and loadFromDB looks the row up by the id
 * already set on the object and refills from it, so id must be set before calling it.
 */
package com.privivo.atem;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import org.json.JSONObject;

public class AtemArticulo {
    // Atributos tomados del servidor
    public int id;
    public int stock;
    public String referencia;
    public String detalle;
    public String dorigen;
    public float tarifa;
    public float tarifa2;
    public float tarifa3;
    public Date eliminado;
    public String foto;
    public String ficha;
    public boolean oculto;

    /**
     * Missing keys fall back to the org.json defaults: 0 for the ints and false for oculto, while
     * optDouble yields NaN, so an absent tarifa becomes Float.NaN after the cast. String and date
     * values pass through Utils helpers before being stored.
     */
    public void fillFromJSON(JSONObject data) {
        id = data.optInt("id");
        stock = data.optInt("stock");
        referencia = Utils.json2string(data.optString("referencia"));
        detalle = Utils.json2string(data.optString("detalle"));
        dorigen = Utils.json2string(data.optString("dorigen"));
        tarifa = (float)data.optDouble("tarifa");
        tarifa2 = (float)data.optDouble("tarifa2");
        tarifa3 = (float)data.optDouble("tarifa3");
        eliminado = Utils.json2date(data.optString("eliminado"));
        foto = Utils.json2string(data.optString("foto"));
        ficha = Utils.json2string(data.optString("ficha"));

        oculto = data.optBoolean("oculto");

    }

    public void fillFromDB(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("id"));
        stock = cursor.getInt(cursor.getColumnIndex("stock"));
        referencia = cursor.getString(cursor.getColumnIndex("referencia"));
        detalle = cursor.getString(cursor.getColumnIndex("detalle"));
        dorigen = cursor.getString(cursor.getColumnIndex("dorigen"));
        tarifa = cursor.getFloat(cursor.getColumnIndex("tarifa"));
        tarifa2 = cursor.getFloat(cursor.getColumnIndex("tarifa2"));
        tarifa3 = cursor.getFloat(cursor.getColumnIndex("tarifa3"));
        // eliminado is kept as a long and turned back into a Date by Utils.seconds2Date, the
        // counterpart of Utils.dateToseconds used in save.
        eliminado = Utils.seconds2Date(cursor.getLong(cursor.getColumnIndex("eliminado")));
        foto = cursor.getString(cursor.getColumnIndex("foto"));
        ficha = cursor.getString(cursor.getColumnIndex("ficha"));

        // The boolean written by save is stored as an integer, so any positive value reads back as
        // true.
        oculto = cursor.getInt(cursor.getColumnIndex("oculto")) > 0;
    }

    public void save(SQLiteDatabase db) {
        // Recibe la base de datos

        ContentValues values = new ContentValues();

        values.put("id", id);
        values.put("stock", stock);
        values.put("referencia", referencia);
        values.put("detalle", detalle);
        values.put("dorigen", dorigen);
        values.put("tarifa", tarifa);
        values.put("tarifa2", tarifa2);
        values.put("tarifa3", tarifa3);
        values.put("eliminado", Utils.dateToseconds(eliminado));
        values.put("foto", foto);
        values.put("ficha", ficha);

        values.put("oculto", oculto);

        // With CONFLICT_REPLACE, a row that clashes with an existing one on a unique or
        // primary-key column replaces it, so saving the same article twice updates it instead of
        // failing.
        db.insertWithOnConflict("Articulos", null, values, SQLiteDatabase.CONFLICT_REPLACE);

    }

    /**
     * Carga los datos del artículo correspondiente al id del objeto
     * @param context
     */
    public void loadFromDB(Context context){

        ConexionSQLiteHelper conn = Utils.getDBconn(context);

        SQLiteDatabase db = conn.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM Articulos WHERE id=" + this.id, null);

        // If no row matches the id, the fields stay as they were; only the first matching row is
        // read.
        if (cursor.moveToNext()) {
            fillFromDB(cursor);
        }
        cursor.close();

        db.close();
        conn.close();

    }

}
