/*
 * Downloads data sets from the REST API with Volley and stores them in the local SQLite database,
 * and downloads images and files into app-private storage. sincroniza builds a GET url for an
 * action from the user's id and token, plus the last sync date for every action but receipts. It
 * tags the request with the caller and queues it. SincroJSONResponseListener then hands the
 * response's data array to the matching updateDB method, records the sync date, sets the synced
 * flag in app.params, and calls the caller's onSincroCompleted. The updateDB methods share one
 * writable connection in conn and dbw, which opens lazily and is released when bliberar is true.
 */
package com.privivo.atem;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sincro {

    /**
     * Used to open the database helper and to write downloaded files with openFileOutput.
     */
    private Context context;
    private AppSingleton app;
    /**
     * conn and dbw stay null until openWritable and return to null when an update releases them or
     * clear runs. openWritable checks these nulls to decide whether to open.
     */
    ConexionSQLiteHelper conn;
    SQLiteDatabase dbr;
    SQLiteDatabase dbw;
    VolleySingleton volley;

    /**
     * The app's files directory. openFileOutput writes here, so updateDBArticulos can test whether
     * a photo was already downloaded.
     */
    File internalStorage;

    public Sincro(Context context, AppSingleton app) {
        this.context = context;
        this.app = app;
        this.volley = VolleySingleton.getInstance(this.context);
        this.internalStorage = context.getFilesDir();
    }

    /**
     * Closes and forgets the shared handles so the next openWritable opens a fresh connection.
     */
    public void clear() {
        if (dbw != null) {
            if (dbw.isOpen() == true) dbw.close();
        }
        if (conn != null)
            conn.close();
        conn = null;
        dbw = null;
    }

    public void connectDB() {
        if (conn != null) return;
        conn = Utils.getDBconn(context);
    }

    /**
     * An open handle is reused, so several updates called with bliberar false write through one
     * connection until a call passes true.
     */
    public void openWritable() {
        if (dbw != null) return;
        if (conn == null) connectDB();
        dbw = conn.getWritableDatabase();
    }

    public void updateDBInformes(JSONArray informes, boolean bliberar) {

        // An empty array returns before opening anything. bliberar is then ignored, and a
        // connection left open by an earlier call stays open.
        if (informes.length() == 0) return;
        openWritable();

        // A JSONException skips only the failing item. The other rows are saved, and the
        // connection is still released below.
        for (int i = 0; i < informes.length(); i++) {
            try {
                AtemInforme informe = new AtemInforme();
                informe.fillFromJSON(informes.getJSONObject(i));
                informe.save(dbw);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The response listener always passes true, so each processed response releases the
        // connection after its rows are written.
        if (bliberar) {
            dbw.close();
            conn.close();
            conn = null;
            dbw = null;
        }
    }

    public void updateDBClientes(JSONArray clientes, boolean bliberar) {

        if (clientes.length() == 0) return;
        openWritable();

        // Each item is written through the shared dbw handle. A malformed item is skipped alone,
        // as in updateDBInformes.
        for (int i = 0; i < clientes.length(); i++) {
            try {
                AtemCliente cliente = new AtemCliente();
                cliente.fillFromJSON(clientes.getJSONObject(i));
                cliente.save(dbw);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (bliberar) {
            dbw.close();
            conn.close();
            conn = null;
            dbw = null;
        }
    }

    public void updateDBPedidos(JSONArray objetos, boolean bliberar) {

        if (objetos.length() == 0) return;
        openWritable();

        for (int i = 0; i < objetos.length(); i++) {
            try {
                AtemPedido objeto = new AtemPedido();
                objeto.fillFromJSON(objetos.getJSONObject(i));
                objeto.save(dbw);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (bliberar) {
            dbw.close();
            conn.close();
            conn = null;
            dbw = null;
        }
    }

    public void updateDBDetallesPedido(JSONArray objetos, boolean bliberar) {

        if (objetos.length() == 0) return;
        openWritable();
        for (int i = 0; i < objetos.length(); i++) {
            try {
                AtemDetallesPedido objeto = new AtemDetallesPedido();
                objeto.fillFromJSON(objetos.getJSONObject(i));
                objeto.save(dbw);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (bliberar) {
            dbw.close();
            conn.close();
            conn = null;
            dbw = null;
        }
    }

    public void updateDBDirecciones(JSONArray objetos, boolean bliberar) {

        if (objetos.length() == 0) return;
        openWritable();

        for (int i = 0; i < objetos.length(); i++) {
            try {
                AtemDireccion objeto = new AtemDireccion();
                objeto.fillFromJSON(objetos.getJSONObject(i));
                objeto.save(dbw);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (bliberar) {
            dbw.close();
            conn.close();
            conn = null;
            dbw = null;
        }
    }

    /**
     * Returns the photo names that still need downloading; an empty input returns an empty list
     * without touching the database.
     */
    public ArrayList<String> updateDBArticulos(JSONArray objetos, boolean bliberar) {
        ArrayList<String> imagenes = new ArrayList<String>();

        if (objetos.length() == 0) return imagenes;
        openWritable();

        for (int i = 0; i < objetos.length(); i++) {
            try {
                AtemArticulo objeto = new AtemArticulo();
                objeto.fillFromJSON(objetos.getJSONObject(i));
                // The article is saved before the photo check, so rows are stored even when their
                // photo is not queued.
                objeto.save(dbw);
                // A photo is queued only for visible, undeleted articles. It is added once when no
                // file of that name exists yet, even if it is shared: two missing articles both
                // using a.jpg yield ["a.jpg"].
                if (objeto.foto != null && objeto.foto != "" && !objeto.oculto && objeto.eliminado == null) {
                    String archivo = objeto.foto;
                    File file = new File(internalStorage, archivo);
                    if (!file.exists() && imagenes.indexOf(archivo) == -1) imagenes.add(archivo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (bliberar) {
            dbw.close();
            conn.close();
            conn = null;
            dbw = null;
        }
        return imagenes;
    }

    /**
     * Full replacement: the table is emptied before parsing, with no early return. An empty array
     * leaves it empty, and a malformed item is skipped alone.
     */
    public void updateDBTarifas(JSONArray objetos, boolean bliberar) {

        openWritable();

        dbw.execSQL("delete from tarifas");

        for (int i = 0; i < objetos.length(); i++) {
            try {
                AtemTarifa objeto = new AtemTarifa();
                objeto.fillFromJSON(objetos.getJSONObject(i));
                objeto.save(dbw);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (bliberar) {
            dbw.close();
            conn.close();
            conn = null;
            dbw = null;
        }
    }

    /**
     * Works like updateDBTarifas: every receipt is deleted first, so an empty data array leaves
     * the table empty.
     */
    public void updateDBRecibos(JSONArray objetos, boolean bliberar) {

        openWritable();

        dbw.execSQL("delete from recibos");

        for (int i = 0; i < objetos.length(); i++) {
            try {
                AtemRecibo objeto = new AtemRecibo();
                objeto.fillFromJSON(objetos.getJSONObject(i));
                objeto.save(dbw);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (bliberar) {
            dbw.close();
            conn.close();
            conn = null;
            dbw = null;
        }
    }

    /**
     * VolleySingleton does the cancelling; sincroniza tags each JSON request with its origen, so
     * callers pass themselves.
     */
    public void cancel(Object request) {
        volley.CancelRequest(request);
    }

    public void sincroniza(String accion, Object origen, MainActivityInterface mainInterface) {
        String accrest = null;
        if (accion == "clientes")
            accrest = app.connection.urlApi + "/getClientes?id=" + app.usuario.id + "&token=" + app.usuario.token + "&fecha=" + app.params.getFechaSincroClientes();
        else if (accion == "articulos")
            accrest = app.connection.urlApi + "/getArticulos?id=" + app.usuario.id + "&token=" + app.usuario.token + "&fecha=" + app.params.getFechaSincroArticulos();
        else if (accion == "direcciones")
            accrest = app.connection.urlApi + "/getDirecciones?id=" + app.usuario.id + "&token=" + app.usuario.token + "&fecha=" + app.params.getFechaSincroDirecciones();
        else if (accion == "informes")
            accrest = app.connection.urlApi + "/getInformes?id=" + app.usuario.id + "&token=" + app.usuario.token + "&fecha=" + app.params.getFechaSincroInformes();
        else if (accion == "pedidos")
            accrest = app.connection.urlApi + "/getPedidos?id=" + app.usuario.id + "&token=" + app.usuario.token + "&fecha=" + app.params.getFechaSincroPedidos();
        else if (accion == "detallesPedido")
            accrest = app.connection.urlApi + "/getDetallesPedido?id=" + app.usuario.id + "&token=" + app.usuario.token + "&fecha=" + app.params.getFechaSincroDetallesPedido();
        else if (accion == "tarifas")
            accrest = app.connection.urlApi + "/getTarifas?id=" + app.usuario.id + "&token=" + app.usuario.token + "&fecha=" + app.params.getFechaSincroTarifas();
        else if (accion == "recibos")
            accrest = app.connection.urlApi + "/getRecibos?id=" + app.usuario.id + "&token=" + app.usuario.token;

        // origen must implement SincroInterface, or the cast throws ClassCastException before any
        // request is queued.
        SincroInterface sincroInterface = (SincroInterface) origen;

        // The response listener gets this Sincro so it can call the updateDB methods and reach
        // app.params. The error listener keeps the url so it can pass it to setConnectionError.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, accrest,
                null, new SincroJSONResponseListener(accion, sincroInterface, mainInterface, this), new SincroJSONErrorListener(accion,sincroInterface, mainInterface, accrest));
        jsonRequest.setTag(origen);

        volley.addToRequestQueue(jsonRequest);
    }

    /**
     * Queues one request per name at once. Nothing reports back to the caller when they finish;
     * failures only leave AtemError rows.
     */
    public void sincronizaImagenes(ArrayList<String> imagenes) {
        for (int i = 0; i < imagenes.size(); i++) {
            sincronizaImagen(imagenes.get(i));
        }
    }

    private void sincronizaImagen(final String foto) {

        if (foto == null || foto.isEmpty()) return;

        Response.Listener<Bitmap> response = new Response.Listener<Bitmap>() {
            public void onResponse(Bitmap bitmap) {
                try {
                    // The photo is saved under its own name in the files directory, where
                    // updateDBArticulos checks for it. It is re-encoded as JPEG at quality 100,
                    // whatever format arrived.
                    try (FileOutputStream fos = context.openFileOutput(foto, Context.MODE_PRIVATE)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    }
                } catch (IOException e) {
                    AtemError error = new AtemError(app.usuario.id, "Error procesando foto descargada", "foto:" + foto + "\n\n Message:" + e.getMessage());
                    error.save(context);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Without a server response (e.g. timeout) there are no headers to read
                String mensaje = (error.networkResponse != null && error.networkResponse.headers != null)
                        ? error.networkResponse.headers.get("ImageError") : error.getMessage();
                AtemError errorAtem = new AtemError(app.usuario.id, "Error descargando foto", "foto:" + foto + "\n\n Message:" + mensaje);
                errorAtem.save(context);
            }
        };
        // Uri.encode escapes the file name so it fits as a single query value.
        String accion = app.connection.urlApi + "/getImagen?imagen=" + Uri.encode(foto);
        // Passing 0 for maximum width and height asks Volley not to scale the bitmap down.
        ImageRequest request = new ImageRequest(accion, response, 0, 0, ImageView.ScaleType.CENTER, null, errorListener);
        volley.addToRequestQueue(request);
    }

    /**
     * Fichas and tarifas share one download path and differ only in the tipo query value.
     */
    public void sincronizaFichas(ArrayList<String> fichero) {
        for (int i = 0; i < fichero.size(); i++) {
            sincronizaFichero("ficha", fichero.get(i));
        }
    }

    public void sincronizaTarifas(ArrayList<String> fichero) {
        for (int i = 0; i < fichero.size(); i++) {
            sincronizaFichero("tarifa", fichero.get(i));
        }
    }

    private void sincronizaFichero(final String tipo, final String cref) {

        if (cref == null || cref.isEmpty()) return;

        Response.Listener<byte[]> response = new Response.Listener<byte[]>() {
            public void onResponse(byte[] bytes) {
                try {
                    // The raw bytes are written unchanged under the cref name, so a repeated
                    // download overwrites the earlier file.
                    try (FileOutputStream fos = context.openFileOutput(cref, Context.MODE_PRIVATE)) {
                        fos.write(bytes);
                    }
                } catch (IOException e) {
                    AtemError error = new AtemError(app.usuario.id, "Error procesando fichero descargado", "fichero:" + cref + "\n\n Message:" + e.getMessage());
                    error.save(context);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Without a server response (e.g. timeout) there are no headers to read
                String mensaje = (error.networkResponse != null && error.networkResponse.headers != null)
                        ? error.networkResponse.headers.get("ImageError") : error.getMessage();
                AtemError errorAtem = new AtemError(app.usuario.id, "Error descargando fichero", "fichero:" + cref + "\n\n Message:" + mensaje);
                errorAtem.save(context);
            }
        };
        String accion = app.connection.urlApi + "/getFichero?tipo=" + tipo + "&cref=" + Uri.encode(cref);
        VolleySingleton.FileRequest request = new VolleySingleton.FileRequest(accion, response, errorListener, null);
        volley.addToRequestQueue(request);
    }

    // ***************** GESTION EVENTOS ******************

    public class SincroJSONErrorListener implements Response.ErrorListener {

        private String tipo;
        private SincroInterface sincroInterface;
        private MainActivityInterface maInterface;
        private String url;

        public SincroJSONErrorListener(String tipo, SincroInterface sincroInterface, MainActivityInterface maInterface, String url) {
            this.tipo = tipo;
            this.sincroInterface = sincroInterface;
            this.maInterface = maInterface;
            this.url = url;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // The connection error is reported to the activity with the failing url. Then the
            // caller is told the step failed; RecibosFragment, for instance, hides its progress
            // and reloads from SQLite.
            this.maInterface.setConnectionError(error, this.url);
            this.sincroInterface.onSincroCompleted(this.tipo, false);
        }
    }

    public class SincroJSONResponseListener implements Response.Listener<JSONObject> {

        private String tipo;
        private SincroInterface sincroInterface;
        private MainActivityInterface maInterface;
        private Sincro sincro;

        public SincroJSONResponseListener(String tipo, SincroInterface sincroInterface, MainActivityInterface maInterface, Sincro sincro) {
            this.tipo = tipo;
            this.sincroInterface = sincroInterface;
            this.maInterface = maInterface;
            this.sincro = sincro;
        }

        /**
         * Rows are written before the date is recorded, so a step's sync date moves only after its
         * data has been processed.
         */
        @Override
        public void onResponse(JSONObject response) {
            ArrayList<String> imagenes = null;
            // A response without its data array fails the step: nothing is stored and no date moves.
            if (response.optJSONArray("data") == null) {
                this.sincroInterface.onSincroCompleted(this.tipo, false);
                return;
            }
            if (tipo == "clientes") {
                sincro.updateDBClientes(response.optJSONArray("data"), true);
                sincro.app.params.setFechaSincroClientes(Utils.nowSincro());
                sincro.app.params.clientesSincronizados = true;
            } else if (tipo == "articulos") {
                imagenes = sincro.updateDBArticulos(response.optJSONArray("data"), true);
                sincro.app.params.setFechaSincroArticulos(Utils.nowSincro());
                sincro.app.params.articulosSincronizados = true;
                // Photo downloads are queued after the articles are saved and their date is
                // recorded. Their results do not affect what this step reports.
                sincronizaImagenes(imagenes);
            } else if (tipo == "informes") {
                sincro.updateDBInformes(response.optJSONArray("data"), true);
                sincro.app.params.setFechaSincroInformes(Utils.nowSincro());
                sincro.app.params.informesSincronizados = true;
            } else if (tipo == "pedidos") {
                sincro.updateDBPedidos(response.optJSONArray("data"), true);
                sincro.app.params.setFechaSincroPedidos(Utils.nowSincro());
                sincro.app.params.pedidosSincronizados = true;
            } else if (tipo == "detallesPedido") {
                sincro.updateDBDetallesPedido(response.optJSONArray("data"), true);
                sincro.app.params.setFechaSincroDetallesPedido(Utils.nowSincro());
                sincro.app.params.detallesSincronizados = true;
            } else if (tipo == "direcciones") {
                sincro.updateDBDirecciones(response.optJSONArray("data"), true);
                sincro.app.params.setFechaSincroDirecciones(Utils.nowSincro());
                sincro.app.params.direccionesSincronizados = true;
            } else if (tipo == "tarifas") {
                sincro.updateDBTarifas(response.optJSONArray("data"), true);
                sincro.app.params.setFechaSincroTarifas(Utils.nowSincro());
                sincro.app.params.tarifasSincronizadas = true;
            } else if (tipo == "recibos") {
                sincro.updateDBRecibos(response.optJSONArray("data"), true);
                sincro.app.params.setFechaSincroRecibos(Utils.nowSincro());
                sincro.app.params.recibosSincronizados = true;
            }
            // Success is reported for every response that carried a data array, once its branch
            // has run.
            this.sincroInterface.onSincroCompleted(this.tipo, true);

        }
    }

}
