/*
 * Handles tariff names only: a name loaded from JSON or a cursor is written to the Tarifas table
 * by save, and loadFromDB reads back the row whose nombre matches.
 */
package com.privivo.atem;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

public class AtemTarifa {
    public String nombre;

    public void fillFromJSON(JSONObject j) {
        this.nombre = Utils.json2string(j.optString("nombre"));
    }

    public void fillFromDB(Cursor cursor) {
        this.nombre = cursor.getString(cursor.getColumnIndex("nombre"));
    }

    public void save(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("nombre", this.nombre);
        db.insertWithOnConflict("Tarifas", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void loadFromDB(Context cx) {
        ConexionSQLiteHelper con = Utils.getDBconn(cx);
        SQLiteDatabase db = con.getReadableDatabase();
        // nombre is passed as a bound argument; a null nombre becomes the text "null" through
        // String.valueOf.
        Cursor cursor = db.rawQuery("SELECT * FROM Tarifas WHERE nombre=?", new String[]{String.valueOf(this.nombre)});
        if (cursor.moveToNext()) {
            this.fillFromDB(cursor);
        }
        cursor.close();
        db.close();
        con.close();
    }
}
