/*
 * Builds and rebuilds the app's local SQLite store: ten tables and four views that hide
 * soft-deleted rows, meaning rows whose eliminado date is set. SQLiteOpenHelper calls onCreate the
 * first time a database is opened with this helper. It calls onUpgrade when the version passed to
 * the constructor is higher than the stored one. onUpgrade drops every table and view and then
 * calls onCreate, so any version change discards all local data.
 */
package com.privivo.atem;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/***
 * Helper para creación de la base de datos
 */
public class ConexionSQLiteHelper extends SQLiteOpenHelper {

    /** Query para crear la tabla "articulos" */
    final String CREAR_TABLA_ARTICULOS = "CREATE TABLE Articulos (" +
            "id int PRIMARY KEY, " +
            "referencia TEXT, " +
            "detalle TEXT," +
            "dorigen TEXT," +
            "tarifa REAL," +
            "tarifa2 REAL," +
            "tarifa3 REAL," +
            "oculto BOOLEAN," +
            "mofificado DATE, " +
            "eliminado DATE," +
            "foto TEXT," +
            "ficha TEXT, " +
            "stock INT)";

    /** Query para crear la tabla "clientes" */
    final String CREAR_TABLA_CLIENTES = "CREATE TABLE Clientes (" +
            "id int PRIMARY KEY, " +
            "nombre TEXT, " +
            "nombreComercial TEXT," +
            "nombreBuscar TEXT, " +
            "tarifa int, " +
            "nif TEXT, " +
            "agente_id int, " +
            "bloqueado BOOLEAN, " +
            "formaPago TEXT, " +
            "descuentoEspecial REAL, " +
            "telefono1 TEXT, " +
            "telefono2 TEXT, " +
            "contacto TEXT, " +
            "email TEXT, " +
            "notas TEXT, " +
            "potencial BOOLEAN, " +
            "potencialContacto TEXT, " +
            "potencialDireccion TEXT, " +
            "modificado DATE, " +
            "eliminado DATE, " +
            "gracia DATE)";

    /** Query para crear la tabla "informes" */
    final String CREAR_TABLA_INFORMES = "CREATE TABLE Informes (" +
            "id INT PRIMARY KEY, " +
            "cliente_id int, " +
            "agente_id int, " +
            "direccion_id int, " +
            "texto TEXT, " +
            "modificado DATE, " +
            "eliminado DATE)";

    /** Query para crear la tabla "pedidos" */
    final String CREAR_TABLA_PEDIDOS = "CREATE TABLE Pedidos (" +
            "id INT PRIMARY KEY, " +
            "cliente_id int, " +
            "agente_id int, " +
            "direccion_id int, " +
            "notas TEXT, " +
            "totalProductos REAL, " +
            "numProductos INT, " +
            "modificado DATE, " +
            "eliminado DATE)";

    /** Query para crear la tabla "detallespedido" */
    final String CREAR_TABLA_DETALLESPEDIDO = "CREATE TABLE DetallesPedido (" +
            "id INT PRIMARY KEY, " +
            "pedido_id INT, " +
            "articulo_id int, " +
            "articulo TEXT, " +
            "referencia TEXT, " +
            "tarifa REAL, " +
            "cantidad INT, " +
            "precioUnitario REAL, " +
            "descuento REAL, " +
            "precioTotal REAL, " +
            "modificado DATE, " +
            "eliminado DATE)";

    /** Query para crear la tabla "direcciones" */
    final String CREAR_TABLA_DIRECCIONES = "CREATE TABLE Direcciones (" +
            "id int PRIMARY KEY," +
            "cliente_id int, " +
            "descripcion TEXT, " +
            "direccion TEXT, " +
            "poblacion TEXT, " +
            "cpostal TEXT, " +
            "provincia TEXT, " +
            "orden int, " +
            "comercial BOOLEAN, " +
            "facturacion BOOLEAN," +
            "modificado DATE, " +
            "eliminado DATE)";

    /** Query para crear la tabla "tarifas" */
    final String CREAR_TABLA_TARIFAS = "CREATE TABLE Tarifas (" +
            "nombre TEXT PRIMARY KEY)";

    /** Query para crear tabla "recibos" */
    final String CREAR_TABLA_RECIBOS = "CREATE TABLE Recibos (" +
            "id int PRIMARY KEY, "+
            "cliente_id int, "+
            "recibo TEXT, "+
            "cliente TEXT, "+
            "vencimiento DATE, "+
            "importe FLOAT,"+
            "estado TEXT)";

    /** Query para crear tabla "params" */
    final String CREAR_TABLA_PARAMETROS = "CREATE TABLE params (parametro TEXT PRIMARY KEY, valor TEXT)";

    /** Query para crear la tabla "depuracion" */
    final String CREAR_TABLA_DEPURACION = "CREATE TABLE depuracion (" +
            "fecha DATE PRIMARY KEY, " +
            "usuario_id INT, " +
            "titulo TEXT, " +
            "mensaje TEXT)";

    /** Vista para simplificar el filtro */
    final String CREAR_VISTA_CLIENTES = "CREATE VIEW v_clientesVivos AS SELECT * FROM Clientes WHERE eliminado ISNULL";

    /** Vista para simplificar el filtro */
    final String CREAR_VISTA_ARTICULOS = "CREATE VIEW v_articulosVivos AS SELECT * FROM Articulos WHERE eliminado ISNULL AND oculto=0";

    /** Vista para simplificar el filtro */
    final String CREAR_VISTA_PEDIDOS = "CREATE VIEW v_pedidosVivos AS SELECT * FROM Pedidos WHERE eliminado IS NULL " +
            "AND cliente_id IN (SELECT id FROM v_clientesVivos)";

    /** Vista para simplificar el filtro */
    final String CREAR_VISTA_INFORMES = "CREATE VIEW v_informesVivos AS SELECT * FROM Informes WHERE eliminado IS NULL " +
            "AND cliente_id IN (SELECT id FROM v_clientesVivos)";

    /** Constructor */
    public ConexionSQLiteHelper(Context context, String name,
                                SQLiteDatabase.CursorFactory factory, int version) {
        // Nothing is opened here. The first getReadableDatabase or getWritableDatabase call
        // compares the stored version with the version argument and then runs onCreate or
        // onUpgrade.
        super(context, name, factory, version);
    }

    /** Creación de la base de datos */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // No foreign keys are declared, so the order of the table statements doesn't matter. The
        // views come after all the tables they read.
        db.execSQL(CREAR_TABLA_PARAMETROS);
        // The key is declared int rather than INTEGER, so in SQLite it is not an alias of rowid
        // and no id is assigned automatically. Each row must carry its own id.
        db.execSQL(CREAR_TABLA_ARTICULOS);
        db.execSQL(CREAR_TABLA_CLIENTES);
        // cliente_id here is what v_informesVivos matches against live clients.
        db.execSQL(CREAR_TABLA_INFORMES);
        db.execSQL(CREAR_TABLA_PEDIDOS);
        // Lines point to their order through pedido_id. The article's referencia and tarifa are
        // stored on the line itself, beside articulo_id.
        db.execSQL(CREAR_TABLA_DETALLESPEDIDO);
        db.execSQL(CREAR_TABLA_DIRECCIONES);
        // nombre is the only column and the key, so inserting the same name twice breaks the
        // primary-key constraint.
        db.execSQL(CREAR_TABLA_TARIFAS);
        db.execSQL(CREAR_TABLA_RECIBOS);
        // Rows are keyed by fecha, so two entries with the same fecha value conflict.
        db.execSQL(CREAR_TABLA_DEPURACION);
        // This view must exist before the two views below, whose subqueries select from it.
        db.execSQL(CREAR_VISTA_CLIENTES);
        // A row with oculto NULL is also excluded, because NULL=0 is not true. Only rows with
        // oculto 0 and no eliminado date pass.
        db.execSQL(CREAR_VISTA_ARTICULOS);
        // An order whose own eliminado is null still disappears from this view when its client has
        // an eliminado date, because its cliente_id is not among the live client ids.
        db.execSQL(CREAR_VISTA_PEDIDOS);
        db.execSQL(CREAR_VISTA_INFORMES);
    }

    /** Destrucción de la base de datos entera y nueva creación */
    @Override
    public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
        // IF EXISTS lets the rebuild run even when a table was never created, such as on a store
        // made with fewer tables.
        db.execSQL("DROP TABLE IF EXISTS params");
        db.execSQL("DROP TABLE IF EXISTS Articulos");
        db.execSQL("DROP TABLE IF EXISTS Clientes");
        db.execSQL("DROP TABLE IF EXISTS Direcciones");
        db.execSQL("DROP TABLE IF EXISTS Informes");
        db.execSQL("DROP TABLE IF EXISTS Pedidos");
        db.execSQL("DROP TABLE IF EXISTS DetallesPedido");
        db.execSQL("DROP TABLE IF EXISTS Tarifas");
        db.execSQL("DROP TABLE IF EXISTS Recibos");
        db.execSQL("DROP TABLE IF EXISTS depuracion");
        // The views are dropped as well, because the CREATE VIEW statements in onCreate have no IF
        // NOT EXISTS and would fail on names that still exist.
        db.execSQL("DROP VIEW IF EXISTS v_clientesVivos");
        db.execSQL("DROP VIEW IF EXISTS v_articulosVivos");
        db.execSQL("DROP VIEW IF EXISTS v_pedidosVivos");
        db.execSQL("DROP VIEW IF EXISTS v_informesVivos");

        // versionAnterior and versionNueva are not read. For example, going from version 1 to 2
        // gives the same empty schema as going from 5 to 6.
        onCreate(db);
    }
}
