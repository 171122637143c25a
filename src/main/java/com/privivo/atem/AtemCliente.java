/*
 * Holds one customer and moves it between server JSON, the local Clientes table and these fields,
 * plus the local bookkeeping for customers created on the device. Ids at or above 2000000000 are
 * treated as temporary: saveTemp and generateID hand out ids from Utils.getRandomId, enviado
 * reports whether the id is below that boundary, deleteTemp only acts at or above it, and setNewId
 * moves a customer and its pedidos and informes rows onto a new id. Each method that takes a
 * Context opens its own connection through Utils.getDBconn and closes it before returning.
 */
package com.privivo.atem;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import org.json.JSONObject;

public class AtemCliente{

    public int id;
    public int tarifa;
    public float descuentoEspecial;
    public String nombreComercial;
    public String nombre;
    public String nombreBuscar;
    public String nif;
    public int agente_id;
    public String formaPago;
    public String telefono1;
    public String telefono2;
    public String contacto;
    public String potencialContacto;
    public boolean potencial;
    public String potencialDireccion;
    public String email;
    public String notas;
    public boolean bloqueado;
    public Date modificado;
    public Date eliminado;
    public Date gracia;

    // Atributos no guardados en BD
    public int impagados;
    public Date fechaImpago;

    public void fillFromJSON( JSONObject data ) {
        id = data.optInt("id");
        nombreComercial = Utils.json2string(data.optString("nombreComercial"));
        nombre = Utils.json2string(data.optString("nombre"));
        nif = Utils.json2string(data.optString("nif"));

        // nombreBuscar is derived, not read from JSON: it is nombreComercial passed through
        // Utils.lowerNoAccents, and save stores it so the table holds a search copy of the name.
        nombreBuscar = Utils.lowerNoAccents(nombreComercial);

        agente_id = data.optInt("agente_id");
        // optDouble returns NaN when the key is missing, so descuentoEspecial becomes Float.NaN in
        // that case; missing int and boolean keys default to 0 and false.
        descuentoEspecial = (float)data.optDouble("descuentoEspecial");
        tarifa = data.optInt("tarifa");
        formaPago = Utils.json2string(data.optString("formaPago"));
        telefono1 = Utils.json2string(data.optString("telefono1"));
        telefono2 = Utils.json2string(data.optString("telefono2"));
        contacto = Utils.json2string(data.optString("contacto"));
        email = Utils.json2string(data.optString("email"));
        potencial = data.optBoolean("potencial");
        potencialContacto = Utils.json2string(data.optString("potencialContacto"));
        potencialDireccion = Utils.json2string(data.optString("potencialDireccion"));

        notas = Utils.json2string(data.optString("notas"));

        bloqueado = data.optBoolean("bloqueado");
        modificado = Utils.json2date(data.optString("modificado"));
        eliminado = Utils.json2date(data.optString("eliminado"));
        gracia = Utils.json2date(data.optString("gracia"));

        impagados = -1;

        fechaImpago = null;
    }

    public void fillFromDB(Cursor cursor) {
        // Lee los datos del cursor y los escribe en los atributos correspondientes del objeto
        id = cursor.getInt(cursor.getColumnIndex("id"));
        tarifa = cursor.getInt(cursor.getColumnIndex("tarifa"));
        descuentoEspecial = cursor.getFloat(cursor.getColumnIndex("descuentoEspecial"));
        nombreComercial = cursor.getString(cursor.getColumnIndex("nombreComercial"));
        nombre = cursor.getString(cursor.getColumnIndex("nombre"));
        nombreBuscar = cursor.getString(cursor.getColumnIndex("nombreBuscar"));
        nif = cursor.getString(cursor.getColumnIndex("nif"));
        agente_id = cursor.getInt(cursor.getColumnIndex("agente_id"));
        formaPago = cursor.getString(cursor.getColumnIndex("formaPago"));
        telefono1 = cursor.getString(cursor.getColumnIndex("telefono1"));
        telefono2 = cursor.getString(cursor.getColumnIndex("telefono2"));
        contacto = cursor.getString(cursor.getColumnIndex("contacto"));
        potencialContacto = cursor.getString(cursor.getColumnIndex("potencialContacto"));
        // Booleans are saved as integers, so any positive stored value reads back as true.
        potencial = cursor.getInt(cursor.getColumnIndex("potencial")) > 0;

        potencialDireccion = cursor.getString(cursor.getColumnIndex("potencialDireccion"));

        email = cursor.getString(cursor.getColumnIndex("email"));
        notas = cursor.getString(cursor.getColumnIndex("notas"));
        bloqueado = cursor.getInt(cursor.getColumnIndex("bloqueado")) > 0;
        // Dates are stored as longs via Utils.dateToseconds in save and turned back here with
        // Utils.seconds2Date.
        modificado = Utils.seconds2Date(cursor.getLong(cursor.getColumnIndex("modificado")));
        eliminado = Utils.seconds2Date(cursor.getLong(cursor.getColumnIndex("eliminado")));
        gracia = Utils.seconds2Date(cursor.getLong(cursor.getColumnIndex("gracia")));

        impagados = -1;
        fechaImpago = null;

    }

    public void save(SQLiteDatabase db ) {
        // Recibe la base de datos

        ContentValues values = new ContentValues();

        values.put("id", id);
        values.put("tarifa", tarifa);
        values.put("descuentoEspecial", descuentoEspecial);
        values.put("nombreComercial", nombreComercial);
        values.put("nombre", nombre);
        values.put("nombreBuscar", nombreBuscar);
        values.put("nif", nif);
        values.put("agente_id", agente_id);
        values.put("formaPago", formaPago);
        values.put("telefono1", telefono1);
        values.put("telefono2", telefono2);
        values.put("contacto", contacto);
        values.put("email", email);
        values.put("potencial", potencial);
        values.put("potencialContacto", potencialContacto);
        values.put("potencialDireccion", potencialDireccion);
        values.put("notas", notas);
        values.put("bloqueado", bloqueado);
        values.put("modificado", Utils.dateToseconds(modificado));
        values.put("eliminado", Utils.dateToseconds(eliminado));
        values.put("gracia", Utils.dateToseconds(gracia));

        // CONFLICT_REPLACE makes save an upsert: a row that clashes on a unique or primary-key
        // column is replaced instead of causing a failed insert.
        db.insertWithOnConflict("Clientes", null, values, SQLiteDatabase.CONFLICT_REPLACE);

    }

    public void setNewId(int nuevaId, Context context) {
        // Actualiza el id de este cliente, cambiándoselo en tablas relacionadas y en tabla Clientes

        ConexionSQLiteHelper conn = Utils.getDBconn(context);
        SQLiteDatabase db = conn.getWritableDatabase();

        // Child rows are repointed first, while the old id is still in the field and can be used
        // in the WHERE clauses.
        db.execSQL("UPDATE pedidos set cliente_id=" + nuevaId + " WHERE cliente_id=" + id );
        db.execSQL("UPDATE informes set cliente_id=" + nuevaId + " WHERE cliente_id=" + id );

        // The old row must be deleted explicitly, since saving under the new id would not clash
        // with it and both rows would remain. For example, moving 2000000123 to 57 rewrites
        // pedidos and informes, deletes Clientes row 2000000123, then inserts row 57.
        db.delete("Clientes", "id=" + id, null);
        id = nuevaId;
        save(db);

        conn.close();

    }

    public void saveTemp(Context context) {
        // Versión temporal con id aleatorio hasta que se envíe
        ConexionSQLiteHelper conn = Utils.getDBconn(context);
        SQLiteDatabase db = conn.getWritableDatabase();

        // Only an id of exactly 0 gets a random one; any other id, including a negative one, is
        // saved as it stands.
        if (id == 0) id = Utils.getRandomId();

        save(db);

        conn.close();
    }

    public void generateID(Context context) {
        // No database work here: the id is only assigned in memory, and only for a customer tied
        // to an agent whose id is 0 or negative.
        if (agente_id != 0 && id <= 0) id = Utils.getRandomId();
    }

    public void deleteTemp(Context context, boolean enCascada) {
        if (id < 2000000000) return; // Solo lo borramos si es temporal

        ConexionSQLiteHelper conn = Utils.getDBconn(context);
        SQLiteDatabase db = conn.getWritableDatabase();

        if (enCascada) {
            // Order lines go first because the subquery finds them through this customer's pedidos
            // rows; deleting pedidos first would leave those lines behind.
            db.execSQL("DELETE FROM detallesPedido WHERE pedido_id IN (SELECT id FROM pedidos WHERE cliente_id=" + id + ")");
            db.delete("pedidos", "cliente_id=" + id, null);
            db.delete("informes", "cliente_id=" + id, null);
        }
        // Without enCascada only the Clientes row is removed; pedidos and informes rows keep
        // pointing at the removed id.
        db.delete("Clientes", "id=" + id, null);

        conn.close();
    }

    public boolean tienePedidosInformes(Context context){
        // Devuelve verdadero si hay informes, o pedidos sin eliminar, para este cliente
        boolean tiene;

        ConexionSQLiteHelper conn = Utils.getDBconn(context);
        SQLiteDatabase db = conn.getReadableDatabase();

        // Primero miramos si hay informes para este cliente
        Cursor cursor = db.rawQuery("SELECT COUNT(*) as cantidad FROM informes WHERE eliminado is null AND cliente_id="+this.id, null);
        // COUNT(*) always yields exactly one row, so moveToNext needs no check; both counts skip
        // rows whose eliminado is set, informes included.
        cursor.moveToNext();
        Integer res = cursor.getInt(cursor.getColumnIndex("cantidad"));
        cursor.close();

        // Ahora miramos lo mismo para los pedidos
        cursor = db.rawQuery("SELECT COUNT(*) as cantidad FROM pedidos WHERE eliminado is null AND cliente_id="+this.id, null);
        cursor.moveToNext();
        res += cursor.getInt(cursor.getColumnIndex("cantidad"));
        cursor.close();


        // The two counts are summed, so for example 0 informes and 2 pedidos gives 2 and returns
        // true.
        tiene = res > 0;

        conn.close();
        return tiene;
    }

    public boolean enviado(){
        // Devuelve verdadero si el cliente ya ha sido enviado, es decir si su id no alcanza la frontera de ids temporales
        if (id == 0) return false;
        // For example 1999999999 counts as sent, while 2000000000 and above are temporary.
        return (id < 2000000000);
    }

    public boolean puedeModificar(int agente_id){
        // Devuelve verdadero si el cliente es de este agente o no lo tiene forzado
        if (this.agente_id == 0) return true;
        // The parameter shadows the field, so this.agente_id is the customer's owner and the bare
        // name is the caller's agent.
        return (this.agente_id == agente_id);
    }

    public void loadFromDB(Context context){
        // Carga los datos del cliente correspondiente al id del objeto

        ConexionSQLiteHelper conn = Utils.getDBconn(context);

        SQLiteDatabase db = conn.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM Clientes WHERE id=" + id, null);

        if (cursor.moveToNext()) {
            fillFromDB(cursor);
        }
        cursor.close();

        db.close();
        conn.close();

    }


}
