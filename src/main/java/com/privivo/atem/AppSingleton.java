/*
 * Holds one process-wide object with the session's shared state: the logged-in user, server
 * connection settings, per-user sync dates and the records currently selected. Key/value settings
 * live in the SQLite table "params". Reads go through getParamFromDB and writes through
 * saveParamToDB; when given a null database, each opens and closes its own connection, and
 * otherwise uses the caller's. A local login (tryDbLogin, which calls Usuario.load) and a user
 * saved from JSON (Usuario.save) both end in onUserLogged, which builds a new Parametros for that
 * user id. clear() dereferences params, so it needs a prior login.
 */
package com.privivo.atem;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import org.json.JSONObject;

public class AppSingleton {
    /**
     * Created lazily on the first getInstance call and kept for the rest of the process.
     */
    private static AppSingleton mInstance;
    /**
     * Static context used by the inner classes for database connections and string resources; it
     * is assigned only when the instance is constructed, so later getInstance calls do not change
     * it.
     */
    private static Context mContext;

    public Sincro sincro;
    public Usuario usuario = new Usuario();
    public Connection connection = new Connection();
    public Parametros params;
    public AtemCliente cliente;
    public AtemPedido pedido;
    public AtemArticulo articulo;
    public AtemDireccion direccion;
    public AtemDetallesPedido detalle;
    public String mensaje;
    public AtemTarifa tarifa;
    public AtemInforme informe;
    public boolean filterClientes, filterPedidos, filterInformes;

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two
     * instances; after the first call the context argument is ignored.
     */
    public static synchronized AppSingleton getInstance(Context context){
        if (mInstance == null){
            mInstance = new AppSingleton(context);
        }
        return mInstance;
    }

    private AppSingleton(Context context){
        sincro = new Sincro(context, this);
        mContext = context;
    }

    /**
     * Replaces params with one loaded for the current usuario.id, so the cached sync dates match
     * the user that was just loaded or saved.
     */
    public void onUserLogged(){
        params = new Parametros(usuario.id);
    }

    public boolean saltaPedidoNuevo;

    /**
     * Resets the selected records, the filter flags and the params sync flags, but leaves usuario,
     * connection and the stored dates alone; it throws NullPointerException if onUserLogged has
     * never run, because params is null until then.
     */
    public void clear(){
        params.clear();
        cliente = null;
        pedido = null;
        articulo = null;
        direccion = null;
        detalle = null;
        filterClientes = false;
        filterPedidos = false;
        filterInformes = false;
        saltaPedidoNuevo = false;
    }

    // ****************************************************
    // PARÁMETROS DE LA BBDD SQLITE
    // ****************************************************

    private String getParamFromDB(String parametro, SQLiteDatabase db){
        // Returns the value stored for a key, or null when no row matches; with a null db it opens
        // a helper connection just for this lookup, and a db passed in by the caller is left open.
        String valor = null;
        ConexionSQLiteHelper conn = null;
        if (db == null){
            conn = Utils.getDBconn(mContext);
            db = conn.getReadableDatabase();
        }

        String sql = "SELECT valor FROM params WHERE parametro=?";
        Cursor consulta = db.rawQuery(sql, new String[]{String.valueOf(parametro)});
        // Only the first matching row is read.
        if (consulta.getCount() > 0){
            consulta.moveToFirst();
            valor = consulta.getString(consulta.getColumnIndex("valor"));
        }
        consulta.close();

        // conn is non-null only when this method opened the connection itself, so a caller's
        // database is never closed here.
        if (conn != null) {
            conn.close();
        }
        return valor;
    }

    private void saveParamToDB(String parametro, String valor, SQLiteDatabase db){
        ConexionSQLiteHelper conn = null;
        if (db == null){
            conn = Utils.getDBconn(mContext);
            db = conn.getReadableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put("parametro", parametro);
        values.put("valor", valor);
        // CONFLICT_REPLACE removes any row that clashes on a unique or primary key before
        // inserting, so with such a key on parametro a repeated save overwrites the old value.
        db.insertWithOnConflict("params", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        if (conn != null) {
            conn.close();
        }
    }

    public String getLastUsername(){
        return getParamFromDB("usuario", null);
    }

    public String getLastPassword(){
        return getParamFromDB("password", null);
    }

    public void setLastUse() {
        // Stored as epoch milliseconds in decimal text, which getLastUse parses back with
        // Long.parseLong.
        saveParamToDB("ultimo_uso", String.valueOf(new Date().getTime()), null);
    }

    public long getLastUse() {
        String result = getParamFromDB("ultimo_uso", null);
        // A missing key gives 0, which makes cierreReciente false; a stored value that is not a
        // number makes parseLong throw NumberFormatException.
        long time = result == null ? 0 : Long.parseLong(result);
        return time;
    }

    public boolean cierreReciente(){
        // True when the last-use stamp lies within the past 10 seconds: with now = 100000 ms, a
        // stamp of 95000 gives 95000 > 90000, true, and a stamp of 89000 gives false; any stamp
        // later than now also counts as recent.
        return (getLastUse() > new Date().getTime() - 10 * 1000);
    }

    /**
     * Checks the username and the password as two separate lookups, and the password query runs
     * only when the username matched; on success usuario.load fills the user from params and,
     * through onUserLogged, rebuilds params.
     */
    public boolean tryDbLogin(String usuario, String password) {
        int total = 0;
        ConexionSQLiteHelper conn = Utils.getDBconn(mContext);
        SQLiteDatabase db = conn.getReadableDatabase();
        String sql = "SELECT * FROM params WHERE parametro='usuario' AND valor=?";
        // String.valueOf turns a null username into the text "null", so the lookup searches for
        // that literal rather than failing.
        Cursor consulta = db.rawQuery(sql, new String[]{String.valueOf(usuario)});
        total = consulta.getCount();
        consulta.close();

        if (total > 0) {
            sql = "SELECT * FROM params WHERE parametro='password' AND valor=?";
            consulta = db.rawQuery(sql, new String[]{String.valueOf(password)});
            total = consulta.getCount();
            consulta.close();
        }
        conn.close();
        if (total > 0){
            // EL LOGUEO ES CORRECTO, RECUPERAMOS LOS DATOS DEL USUARIO
            this.usuario.load();
        }
        return (total > 0);
    }

    /**
     * Mirrors the user's fields to params rows keyed id, usuario, password, nombre, apellidos,
     * agente_id, rol and token; fillFromJSON fills them, save persists them and load restores
     * them.
     */
    public class Usuario{
        public int id;
        public String usuario;
        public String password;
        public String nombre;
        public String apellidos;
        public int agente_id;
        public int rol;

        public String token;

        /**
         * Based on the numeric role alone, while modoGerente checks the token prefix instead, so
         * the two can return different answers for the same user.
         */
        public boolean esGerente(){
            return (rol == 2);
        }

        public boolean modoGerente(){
            return (token != null && token.startsWith("GERENTE"));
        }

        /**
         * Each field uses its own query; if a key has no row, the field keeps whatever value it
         * already held instead of being reset.
         */
        public void load(){
            ConexionSQLiteHelper conn = Utils.getDBconn(mContext);
            SQLiteDatabase db = conn.getReadableDatabase();

            String sql = "SELECT valor FROM params WHERE parametro='id'";
            Cursor consulta = db.rawQuery(sql, null);
            if (consulta.getCount() > 0) {
                consulta.moveToFirst();
                // The valor column is read as an int here; SQLite converts stored numeric text,
                // and text that is not a number reads as 0.
                id = consulta.getInt(consulta.getColumnIndex("valor"));
            }
            consulta.close();

            sql = "SELECT valor FROM params WHERE parametro='usuario'";
            consulta = db.rawQuery(sql, null);
            if (consulta.getCount() > 0) {
                consulta.moveToFirst();
                usuario = consulta.getString(consulta.getColumnIndex("valor"));
            }
            consulta.close();

            sql = "SELECT valor FROM params WHERE parametro='password'";
            consulta = db.rawQuery(sql, null);
            if (consulta.getCount() > 0) {
                consulta.moveToFirst();
                password = consulta.getString(consulta.getColumnIndex("valor"));
            }
            consulta.close();

            sql = "SELECT valor FROM params WHERE parametro='nombre'";
            consulta = db.rawQuery(sql, null);
            if (consulta.getCount() > 0) {
                consulta.moveToFirst();
                nombre = consulta.getString(consulta.getColumnIndex("valor"));
            }
            consulta.close();

            sql = "SELECT valor FROM params WHERE parametro='apellidos'";
            consulta = db.rawQuery(sql, null);
            if (consulta.getCount() > 0) {
                consulta.moveToFirst();
                apellidos = consulta.getString(consulta.getColumnIndex("valor"));
            }
            consulta.close();

            sql = "SELECT valor FROM params WHERE parametro='agente_id'";
            consulta = db.rawQuery(sql, null);
            if (consulta.getCount() > 0) {
                consulta.moveToFirst();
                agente_id = consulta.getInt(consulta.getColumnIndex("valor"));
            }
            consulta.close();

            sql = "SELECT valor FROM params WHERE parametro='rol'";
            consulta = db.rawQuery(sql, null);
            if (consulta.getCount() > 0) {
                consulta.moveToFirst();
                rol = consulta.getInt(consulta.getColumnIndex("valor"));
            }
            consulta.close();
            // Passes the open db so getParamFromDB reuses this connection and does not open or
            // close a second one.
            token = getParamFromDB("token", db);

            conn.close();
            // Runs after conn.close, and Parametros opens its own connection to read the dates.
            onUserLogged();
        }

        /**
         * optInt gives 0 and optString gives "" for missing keys, so absent JSON fields overwrite
         * earlier values with these defaults; a missing token becomes "" and modoGerente returns
         * false.
         */
        public void fillFromJSON(JSONObject jsonObject){
            id = jsonObject.optInt("id");
            usuario = jsonObject.optString("usuario");
            password = jsonObject.optString("password");
            nombre = jsonObject.optString("nombre");
            apellidos = jsonObject.optString("apellidos");
            agente_id = jsonObject.optInt("agente_id");
            token = jsonObject.optString("token");
            rol = jsonObject.optInt("rol");
        }

        public void save(){
            ConexionSQLiteHelper conn = Utils.getDBconn(mContext);
            SQLiteDatabase db = conn.getWritableDatabase();

            // One ContentValues is reused; every pair of puts replaces both keys, so each insert
            // writes exactly one parametro/valor row.
            ContentValues values = new ContentValues();
            values.put("parametro", "id");
            values.put("valor", id);
            db.insertWithOnConflict("params", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            values.put("parametro", "usuario");
            values.put("valor", usuario);
            db.insertWithOnConflict("params", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            values.put("parametro", "password");
            values.put("valor", password);
            db.insertWithOnConflict("params", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            values.put("parametro", "nombre");
            values.put("valor", nombre);
            db.insertWithOnConflict("params", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            values.put("parametro", "apellidos");
            values.put("valor", apellidos);
            db.insertWithOnConflict("params", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            values.put("parametro", "agente_id");
            values.put("valor", agente_id);
            db.insertWithOnConflict("params", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            values.put("parametro", "token");
            values.put("valor", token);
            db.insertWithOnConflict("params", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            values.put("parametro", "rol");
            values.put("valor", rol);
            db.insertWithOnConflict("params", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            conn.close();

            // Rebuilds params so its sync dates belong to the id just saved.
            onUserLogged();
        }
    }

    public class Connection {
        public int status;
        public String urlApi;
        public String urlImages;
        public String urlName;
        public AtemError lastError;

        /**
         * Resets only the status and the last error; the URLs chosen by setUrl are kept.
         */
        public void clear(){
            status = 0;
            lastError = null;
        }

        /**
         * Environment 1 and 2 select their own resource strings; any other value, including 0 or a
         * negative number, falls to the external set, and a null argument throws
         * NullPointerException at intValue.
         */
        public void setUrl(Integer entorno){
            if (entorno.intValue() == 1){
                urlApi = mContext.getString(R.string.atem_url_develop);
                urlImages = mContext.getString(R.string.atem_urlimages_develop);
                urlName = "Desarrollo";
            } else if (entorno.intValue() == 2){
                urlApi = mContext.getString(R.string.atem_url_internal);
                urlImages = mContext.getString(R.string.atem_urlimages_internal);
                urlName = "Interna";
            } else {
                urlApi = mContext.getString(R.string.atem_url_external);
                urlImages = mContext.getString(R.string.atem_urlimages_external);
                urlName = "Externa";
            }
        }

    }

    /**
     * Per-user sync state: the flags record what was synced during this session and are reset by
     * clear, while the date strings are cached in memory after the first read and saved to params
     * by each setter.
     */
    public class Parametros{
        public boolean articulosSincronizados;
        public boolean clientesSincronizados;
        public boolean informesSincronizados;
        public boolean pedidosSincronizados;
        public boolean detallesSincronizados;
        public boolean direccionesSincronizados;
        public boolean recibosSincronizados;
        public boolean tarifasSincronizadas;

        private String fechaSincroClientes;
        private String fechaSincroInformes;
        private String fechaSincroPedidos;
        private String fechaSincroDetallesPedido;
        private String fechaSincroArticulos;
        private String fechaSincroDirecciones;
        private String fechaSincroTarifas;
        private String fechaSincroRecibos;
        /**
         * User id fixed at construction and appended to the key names used by the getters.
         */
        int id;

        /**
         * Open only while the constructor runs and set to null afterwards, so later getter and
         * setter calls pass null and getParamFromDB or saveParamToDB opens its own connection.
         */
        ConexionSQLiteHelper conn;
        SQLiteDatabase db;

        /**
         * Preloads all eight dates through one shared readable connection, then closes it, so
         * later getter calls return cached values without touching the database.
         */
        public Parametros(int user_id){
            id = user_id;
            conn = Utils.getDBconn(mContext);
            db = conn.getReadableDatabase();
            getFechaSincroClientes();
            getFechaSincroInformes();
            getFechaSincroArticulos();
            getFechaSincroDirecciones();
            getFechaSincroTarifas();
            getFechaSincroRecibos();
            getFechaSincroPedidos();
            getFechaSincroDetallesPedido();

            db.close();
            conn.close();
            db = null;
            conn = null;
        }

        public void clear(){
            articulosSincronizados = false;
            pedidosSincronizados = false;
            informesSincronizados = false;
            clientesSincronizados = false;
            detallesSincronizados = false;
            direccionesSincronizados = false;
            tarifasSincronizadas = false;
            recibosSincronizados = false;
        }

        public String getFechaSincroClientes(){
            if (fechaSincroClientes == null){
                // The key is the name followed by the user id, so for user 42 it is
                // "fechaSincroClientes42".
                fechaSincroClientes = getParamFromDB("fechaSincroClientes" + id, db);
            }
            if (fechaSincroClientes == null){
                // The default is only cached in memory, not written to params, so a later reload
                // that finds no row ends up with the same default again.
                fechaSincroClientes = "01/01/1900";
            }
            return fechaSincroClientes;
        }

        public void setFechaSincroClientes(String fechaSincro){
            fechaSincroClientes = fechaSincro;
            // The key is built from the enclosing singleton's usuario.id at the time of the call,
            // not from the id captured in the constructor.
            saveParamToDB("fechaSincroClientes" + usuario.id, fechaSincro, db);
        }

        public String getFechaSincroInformes(){
            if (fechaSincroInformes == null){
                fechaSincroInformes = getParamFromDB("fechaSincroInformes" + id, db);
            }
            if (fechaSincroInformes == null){
                // Unlike the clientes date, the fallback comes from Utils.minSincroDate rather
                // than a fixed string.
                fechaSincroInformes = Utils.minSincroDate();
            }
            return fechaSincroInformes;
        }

        public void setFechaSincroInformes(String fechaSincro){
            fechaSincroInformes = fechaSincro;
            saveParamToDB("fechaSincroInformes" + usuario.id, fechaSincro, db);
        }

        public String getFechaSincroPedidos(){
            if (fechaSincroPedidos == null){
                fechaSincroPedidos = getParamFromDB("fechaSincroPedidos" + id, db);
            }
            if (fechaSincroPedidos == null){
                fechaSincroPedidos = Utils.minSincroDate();
            }
            return fechaSincroPedidos;
        }

        public void setFechaSincroPedidos(String fechaSincro){
            fechaSincroPedidos = fechaSincro;
            saveParamToDB("fechaSincroPedidos" + usuario.id, fechaSincro, db);
        }

        public String getFechaSincroArticulos(){
            if (fechaSincroArticulos == null){
                // This key has no user id suffix, so a single articulos date is shared by every
                // user who logs in on the device.
                fechaSincroArticulos = getParamFromDB("fechaSincroArticulos", db);
            }
            if (fechaSincroArticulos == null){
                fechaSincroArticulos = "01/01/1900";
            }
            return fechaSincroArticulos;
        }

        public void setFechaSincroArticulos(String fechaSincro){
            fechaSincroArticulos = fechaSincro;
            saveParamToDB("fechaSincroArticulos", fechaSincro, db);
        }

        public String getFechaSincroDirecciones(){
            if (fechaSincroDirecciones == null){
                // Same per-user key pattern as clientes, with the same fixed fallback string when
                // no row exists.
                fechaSincroDirecciones = getParamFromDB("fechaSincroDirecciones" + id, db);
            }
            if (fechaSincroDirecciones == null){
                fechaSincroDirecciones = "01/01/1900";
            }
            return fechaSincroDirecciones;
        }

        public void setFechaSincroDirecciones(String fecha){
            fechaSincroDirecciones = fecha;
            saveParamToDB("fechaSincroDirecciones" + usuario.id, fecha, db);
        }

        public String getFechaSincroTarifas(){
            if (fechaSincroTarifas == null){
                fechaSincroTarifas = getParamFromDB("fechaSincroTarifas" + id, db);
            }
            if (fechaSincroTarifas == null){
                fechaSincroTarifas = "01/01/1900";
            }
            return fechaSincroTarifas;
        }

        public void setFechaSincroTarifas(String fecha){
            fechaSincroTarifas = fecha;
            saveParamToDB("fechaSincroTarifas" + usuario.id, fecha, db);
        }

        public String getFechaSincroRecibos(){
            if (fechaSincroRecibos == null){
                // Same pattern again; each user keeps a separate recibos date under the name plus
                // their id.
                fechaSincroRecibos = getParamFromDB("fechaSincroRecibos" + id, db);
            }
            if (fechaSincroRecibos == null){
                fechaSincroRecibos = "01/01/1900";
            }
            return fechaSincroRecibos;
        }

        public void setFechaSincroRecibos(String fecha){
            fechaSincroRecibos = fecha;
            saveParamToDB("fechaSincroRecibos" + usuario.id, fecha, db);
        }

        public String getFechaSincroDetallesPedido(){
            if (fechaSincroDetallesPedido == null){
                // Like articulos, this key carries no user id, so every user shares one detalles
                // date.
                fechaSincroDetallesPedido = getParamFromDB("fechaSincroDetallesPedido", db);
            }
            if (fechaSincroDetallesPedido == null){
                fechaSincroDetallesPedido = Utils.minSincroDate();
            }
            return fechaSincroDetallesPedido;
        }

        public void setFechaSincroDetallesPedido(String fecha){
            fechaSincroDetallesPedido = fecha;
            // Saved under the shared key as well, so one user's sync moves this date for every
            // other user on the device.
            saveParamToDB("fechaSincroDetallesPedido", fecha, db);
        }
    }
}
