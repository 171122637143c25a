/*
 * Maps one customer address between server JSON, the local Direcciones table and these fields,
 * with cliente_id linking it to its customer. fillFromJSON and fillFromDB overwrite every field
 * from their source, and save writes them all back as a single row.
 */
package com.privivo.atem;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import org.json.JSONObject;

public class AtemDireccion {
    public int cliente_id;

    public int id;
    public String descripcion;
    public String direccion;
    public String poblacion;
    public String provincia;
    public String cpostal;
    public int orden;
    /**
     * comercial and facturacion are Boolean objects rather than primitives, so they hold null
     * until one of the fill methods sets them.
     */
    public Boolean comercial;
    public Boolean facturacion;
    public Date eliminado;


    public void fillFromJSON( JSONObject data ) {
        cliente_id = data.optInt("cliente_id");

        id = data.optInt("id");
        // Text fields come straight from optString, so a missing key gives an empty string;
        // missing ints and booleans become 0 and false.
        descripcion = data.optString("descripcion");
        direccion = data.optString("direccion");
        poblacion = data.optString("poblacion");
        provincia = data.optString("provincia");
        cpostal = data.optString("cpostal");
        orden = data.optInt("orden");
        comercial = data.optBoolean("comercial");
        facturacion = data.optBoolean("facturacion");
        eliminado = Utils.json2date(data.optString("eliminado"));
    }

    public void fillFromDB(Cursor cursor) {
        cliente_id = cursor.getInt(cursor.getColumnIndex("cliente_id"));
        id = cursor.getInt(cursor.getColumnIndex("id"));
        descripcion = cursor.getString(cursor.getColumnIndex("descripcion"));
        direccion = cursor.getString(cursor.getColumnIndex("direccion"));
        poblacion = cursor.getString(cursor.getColumnIndex("poblacion"));
        provincia = cursor.getString(cursor.getColumnIndex("provincia"));
        cpostal = cursor.getString(cursor.getColumnIndex("cpostal"));
        orden = cursor.getInt(cursor.getColumnIndex("orden"));
        // Stored booleans come back as integers; any positive value means true.
        comercial = cursor.getInt(cursor.getColumnIndex("comercial")) > 0;
        facturacion = cursor.getInt(cursor.getColumnIndex("facturacion")) > 0;
        eliminado = Utils.seconds2Date(cursor.getLong(cursor.getColumnIndex("eliminado")));
    }

    public void save(SQLiteDatabase db ) {
        // Recibe la base de datos

        ContentValues values = new ContentValues();

        values.put("cliente_id", cliente_id);
        values.put("id", id);
        values.put("descripcion", descripcion);
        values.put("direccion", direccion);
        values.put("poblacion", poblacion);
        values.put("provincia", provincia);
        values.put("cpostal", cpostal);
        values.put("orden", orden);
        values.put("comercial", comercial);
        values.put("facturacion", facturacion);
        values.put("eliminado", Utils.dateToseconds(eliminado));

        // CONFLICT_REPLACE replaces an existing row that clashes on a unique or primary-key
        // column, so re-saving an address updates it.
        db.insertWithOnConflict("Direcciones", null, values, SQLiteDatabase.CONFLICT_REPLACE);

    }

}
