/*
 * Carries one report between the server's JSON, the local Informes table and the screens that edit
 * it. fillFromJSON and fillFromDB load the fields, and save writes a row into a database the
 * caller already holds open. saveTemp, delete and deleteTemp open and close their own connection
 * through Utils.getDBconn. The id decides the path: saveTemp gives an id of 0 one from
 * Utils.getRandomId before writing, enviado reads the id range to tell sent reports from local
 * ones, and deleteTemp removes rows only in the local range.
 */
package com.privivo.atem;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import org.json.JSONObject;

/**
 * Report shared between the server JSON and the local "Informes" table. An id of 0 means it has
 * never been stored, and ids of 2000000000 and above mark local copies not yet sent.
 */
public class AtemInforme {
    public int id, cliente_id, agente_id, direccion_id;
    public String cliente, texto;
    public Date modificado, eliminado;

    public AtemInforme() {

    }

    /**
     * Missing numeric keys become 0 through optInt, so a JSON without id yields a report counted
     * as never stored; cliente is not read here and keeps whatever value it had.
     */
    public void fillFromJSON(JSONObject j) {
        this.id = j.optInt("id");
        this.cliente_id = j.optInt("cliente_id");
        this.agente_id = j.optInt("agente_id");
        this.direccion_id = j.optInt("direccion_id");
        this.texto = Utils.json2string(j.optString("texto"));
        this.modificado = Utils.json2date(j.optString("modificado"));
        this.eliminado = Utils.json2date(j.optString("eliminado"));
    }

    public void fillFromDB(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.cliente_id = cursor.getInt(cursor.getColumnIndex("cliente_id"));
        this.agente_id = cursor.getInt(cursor.getColumnIndex("agente_id"));
        this.direccion_id = cursor.getInt(cursor.getColumnIndex("direccion_id"));
        // The client name is read from a nombreComercial column, so the cursor must come from a
        // query that provides it; save and saveTemp never write this field.
        this.cliente = cursor.getString(cursor.getColumnIndex("nombreComercial"));
        this.texto = cursor.getString(cursor.getColumnIndex("texto"));
        this.modificado = Utils.seconds2Date(cursor.getLong(cursor.getColumnIndex("modificado")));
        this.eliminado = Utils.seconds2Date(cursor.getLong(cursor.getColumnIndex("eliminado")));
    }

    public void save(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("id", this.id);
        cv.put("cliente_id", this.cliente_id);
        cv.put("direccion_id", this.direccion_id);
        cv.put("agente_id", this.agente_id);
        cv.put("texto", this.texto);
        cv.put("modificado", Utils.dateToseconds(this.modificado));
        cv.put("eliminado", Utils.dateToseconds(this.eliminado));
        // With CONFLICT_REPLACE a row that clashes with an existing one replaces it instead of
        // failing, so saving the same report again overwrites it.
        db.insertWithOnConflict("Informes", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(Context cx) {
        // Borra un informe que ya ha sido enviado
        if (this.id == 0) {
            return;
        }
        ConexionSQLiteHelper con = Utils.getDBconn(cx);
        SQLiteDatabase db = con.getWritableDatabase();
        db.delete("Informes", "id="+this.id, null);
        con.close();
    }

    public int saveTemp(Context cx) {
        // Guarda un informe en la BD temporal.
        ConexionSQLiteHelper con = Utils.getDBconn(cx);
        SQLiteDatabase db = con.getWritableDatabase();
        // Only a report without an id gets a new one; a report that already holds an id is
        // overwritten in place by the REPLACE below, and the returned id lets callers track the
        // stored copy.
        if (this.id == 0)
            this.id = Utils.getRandomId();
        ContentValues cv = new ContentValues();
        cv.put("id", this.id);
        cv.put("cliente_id", this.cliente_id);
        cv.put("agente_id", this.agente_id);
        cv.put("direccion_id", this.direccion_id);
        cv.put("texto", this.texto);
        cv.put("modificado", Utils.dateToseconds(this.modificado));
        cv.put("eliminado", Utils.dateToseconds(this.eliminado));
        db.insertWithOnConflict("Informes", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        con.close();
        return this.id;
    }

    /**
     * Returns false for id 0 and for ids of 2000000000 and above.
     */
    public boolean enviado() {
        if (this.id == 0)
            return false;
        // Los pedidos o informes enviados tienen un id<2000000000

        return (this.id >= 2000000000) ? false : true;
    }

    public void deleteTemp(Context cx) {
        // Borra un informe de la BD temporal
        if (this.id < 2000000000) {
            return;
        }
        ConexionSQLiteHelper con = Utils.getDBconn(cx);
        SQLiteDatabase db = con.getWritableDatabase();
        db.delete("Informes", "id="+this.id, null);
        con.close();
    }
}
