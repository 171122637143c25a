/*
 * Records one debug message for a user, stamped with its creation time, and inserts it into the
 * local depuracion table through its own connection.
 */
package com.privivo.atem;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class AtemError  {

    public int usuario_id;
    public Date fecha;
    public String titulo;
    public String mensaje;

    public AtemError( int usuario_id, String titulo, String mensaje ) {
        this.fecha = new Date();
        this.titulo = titulo;
        this.usuario_id = usuario_id;
        this.mensaje = mensaje;

    }

    public void save(Context context) {
        ConexionSQLiteHelper conn = Utils.getDBconn(context);
        SQLiteDatabase db = conn.getWritableDatabase();

        ContentValues values = new ContentValues();

        // fecha is stored as milliseconds from Date.getTime, not through Utils.dateToseconds as
        // the other classes store dates.
        values.put("fecha", fecha.getTime());
        values.put("usuario_id", usuario_id);
        values.put("titulo", titulo);
        values.put("mensaje", mensaje);
        db.insertWithOnConflict("depuracion", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        db.close();
        conn.close();
    }

}
