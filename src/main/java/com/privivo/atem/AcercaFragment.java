/*
 * Shows the app and database version and runs a full resynchronisation as a chain of callbacks.
 * The button calls SincroAll, which starts the "clientes" step on app.sincro; each
 * onSincroCompleted call starts the next of seven data steps until "recibos" finishes. SincroFiles
 * then optionally builds the ficheros list from the Articulos and Tarifas tables. sincroNextFile
 * downloads the files one at a time: each Volley success or error callback calls it again, and
 * sincroIndex tracks the position. A separate switch, shown only to managers, adds or removes the
 * "GERENTE" prefix on app.usuario.token.
 */
package com.privivo.atem;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AcercaFragment extends Fragment implements SincroInterface {

    /**
     * Set in onAttach only when the host is MainActivity and cleared in onDetach. It is passed to
     * every sincroniza call, so it can be null there.
     */
    private MainActivityInterface maInterface;
    Button btnSincronizar;
    ProgressBar pBar;
    TextView tvSincronizar, tvVersion;
    AppSingleton app;
    VolleySingleton volley;
    JsonObjectRequest request;
    Switch swImagenes, swGerente;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vista = inflater.inflate(R.layout.fragment_acerca, container, false);

        app = AppSingleton.getInstance(getContext());

        tvVersion = vista.findViewById(R.id.tvVersion);
        pBar = vista.findViewById(R.id.progressBar);
        btnSincronizar = vista.findViewById(R.id.btnSincronizar);
        tvSincronizar = vista.findViewById(R.id.tvSincronizar);

        btnSincronizar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { SincroAll(); }
        });

        // Manager mode is marked by the "GERENTE" prefix on the user token
        swGerente = vista.findViewById(R.id.swGerente);
        // The switch and its listener exist only for a user whose esGerente() holds while
        // app.connection.status is 0. Otherwise the token is never changed from this screen.
        swGerente.setVisibility( (app.usuario.esGerente() && app.connection.status == 0) ? View.VISIBLE : View.GONE);
        if (swGerente.getVisibility() == View.VISIBLE) {
            // The initial switch state comes from the token itself, so it reflects any prefix
            // added earlier in the session.
            swGerente.setChecked( app.usuario.token.startsWith("GERENTE") );
            swGerente.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // The guard keeps the prefix from being added twice if the listener fires
                        // with the switch already on.
                        if (!app.usuario.token.startsWith("GERENTE"))
                            app.usuario.token = "GERENTE" + app.usuario.token;
                    } else {
                        if (app.usuario.token.startsWith("GERENTE"))
                            app.usuario.token = app.usuario.token.substring(7);
                    }
                }
            });
        }

        swImagenes = vista.findViewById(R.id.swImagenes);

        tvVersion.setText("Atem v" + BuildConfig.VERSION_NAME + "  BD v" + getContext().getString(R.string.db_version) + " " + app.connection.urlName);

        return vista;
    }

    public void SincroAll() {

        // Hiding the button prevents a second run from starting mid-chain. Hiding swImagenes
        // freezes its value until SincroFiles reads it at the end.
        btnSincronizar.setVisibility(View.INVISIBLE);
        swImagenes.setVisibility(View.INVISIBLE);
        pBar.setVisibility(View.VISIBLE);

        tvSincronizar.setText("Paso 1 de 7: sincronizando clientes...");
        // Resetting the step's date to 01/01/1900 before calling sincroniza makes the step a full
        // download rather than an incremental one.
        app.params.setFechaSincroClientes("01/01/1900");
        app.sincro.sincroniza("clientes", this, maInterface);
    }

    @Override
    public void onSincroCompleted(String nombreSincro, boolean respuesta) {
        // A failed step ends the whole chain and no later step is started. The screen is restored
        // and app.sincro is cleared, so the user can retry from step 1.
        if (!respuesta) {
            tvSincronizar.setText("Ocurrió un error durante la sincronización");
            app.sincro.clear();
            btnSincronizar.setVisibility(View.VISIBLE);
            swImagenes.setVisibility(View.VISIBLE);
            pBar.setVisibility(View.INVISIBLE);
        } else if (nombreSincro=="clientes") {
            tvSincronizar.setText("Paso 2 de 7: sincronizando direcciones...");
            app.params.setFechaSincroDirecciones("01/01/1900");
            app.sincro.sincroniza("direcciones", this, maInterface);

        } else if (nombreSincro=="direcciones") {
            tvSincronizar.setText("Paso 3 de 7: sincronizando informes...");
            // Informes, pedidos and detallesPedido are reset to Utils.minSincroDate() rather than
            // the fixed 1900 date used by the other steps.
            app.params.setFechaSincroInformes(Utils.minSincroDate());
            app.sincro.sincroniza("informes", this, maInterface);

        } else if (nombreSincro=="informes") {
            tvSincronizar.setText("Paso 4 de 7: sincronizando pedidos...");
            app.params.setFechaSincroPedidos(Utils.minSincroDate());
            app.sincro.sincroniza("pedidos", this, maInterface);

        } else if (nombreSincro=="pedidos") {
            tvSincronizar.setText("Paso 5 de 7: sincronizando detalles de pedido...");
            app.params.setFechaSincroDetallesPedido(Utils.minSincroDate());
            app.sincro.sincroniza("detallesPedido", this, maInterface);

        } else if (nombreSincro=="detallesPedido") {
            tvSincronizar.setText("Paso 6 de 7: sincronizando artículos...");
            app.params.setFechaSincroArticulos("01/01/1900");
            app.sincro.sincroniza("articulos", this, maInterface);

        } else if (nombreSincro=="articulos") {
            tvSincronizar.setText("Paso 7 de 7: sincronizando recibos...");
            app.params.setFechaSincroRecibos("01/01/1900");
            app.sincro.sincroniza("recibos", this, maInterface);

        } else if (nombreSincro=="recibos") {
            // Only the completion of the last data step moves on to the file phase.
            SincroFiles();
        }

    }

    /**
     * Runs after the last data step. With swImagenes off, the run ends here. Otherwise it queues
     * every image, ficha and tarifa file afresh and downloads them one at a time.
     */
    public void SincroFiles() {
        if (!swImagenes.isChecked()) {
            tvSincronizar.setText("Sincronización completada.");
            app.sincro.clear();
            btnSincronizar.setVisibility(View.VISIBLE);
            swImagenes.setVisibility(View.VISIBLE);
            pBar.setVisibility(View.INVISIBLE);
            return;
        }
        ConexionSQLiteHelper dbConn = Utils.getDBconn(getContext());
        SQLiteDatabase db = dbConn.getReadableDatabase();
        // The list and index are reset because a previous run leaves sincroIndex at the end of the
        // old list.
        ficheros.clear();
        sincroIndex = -1;

        // Only articles with no eliminado value and oculto=0 are queued, and each can add both a
        // foto and a ficha entry.
        Cursor cArt = db.rawQuery("SELECT * FROM Articulos WHERE eliminado IS NULL AND oculto=0", null);
        while (cArt.moveToNext()) {

            fileSincro f = new fileSincro();
            f.tipo   = "imagen";
            f.nombre = cArt.getString(cArt.getColumnIndex("foto"));
            // Null names are skipped here. sincronizaImagen and sincronizaFichero also skip null
            // or empty names, so such an entry only advances the chain.
            if (f.nombre!=null && f.nombre!="" && ficheros.indexOf(f)==-1)
                ficheros.add(f);

            f = new fileSincro();
            f.tipo   = "ficha";
            f.nombre = cArt.getString(cArt.getColumnIndex("ficha"));
            if (f.nombre!=null && f.nombre!="" && ficheros.indexOf(f)==-1)
                ficheros.add(f);
        }
        cArt.close();

        Cursor cTar = db.rawQuery("SELECT * FROM Tarifas", null);
        while (cTar.moveToNext()) {

            fileSincro f = new fileSincro();
            f.tipo   = "tarifa";
            f.nombre = cTar.getString(cTar.getColumnIndex("nombre"));
            // Tarifa names are queued without a null check and rely on sincronizaFichero's skip.
            if (ficheros.indexOf(f)==-1) ficheros.add(f);
        }
        cTar.close();
        // The database is closed before any download starts, because the downloads only need the
        // list built above.
        dbConn.close();

        sincroNextFile();
    }

    /**
     * This list and index are shared by SincroFiles, sincroNextFile and the Volley callbacks, and
     * only one download is in flight at a time.
     */
    ArrayList<fileSincro> ficheros = new ArrayList<>();
    int sincroIndex = -1;

    public void sincroNextFile() {
        // The index is incremented before the check, which is why it starts at -1. With 2 files,
        // the calls use 0 and 1, and the third call sees 2 >= 2 and finishes.
        sincroIndex++;
        // An empty list finishes on the first call, since 0 >= 0.
        if (sincroIndex >= ficheros.size()) {
            tvSincronizar.setText("Sincronización completada.");
            app.sincro.clear();
            btnSincronizar.setVisibility(View.VISIBLE);
            swImagenes.setVisibility(View.VISIBLE);
            pBar.setVisibility(View.INVISIBLE);
        } else {
            fileSincro f = ficheros.get(sincroIndex);
            tvSincronizar.setText("Descargando " + f.nombre);
            // "imagen" entries are decoded as bitmaps. Ficha and tarifa entries are fetched as raw
            // bytes, and their tipo goes into the URL.
            if (f.tipo=="imagen")
                sincronizaImagen(f.nombre);
            else
                sincronizaFichero(f.nombre, f.tipo);
        }
    }

    private void sincronizaImagen(final String nombre) {
        // Skipping by calling sincroNextFile rather than just returning keeps the chain moving. A
        // bare return would stop every later download.
        if (nombre==null || nombre.isEmpty()) {
            sincroNextFile();
            return;
        }

        Response.Listener<Bitmap> onSuccess = new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                try {
                    // The file is saved under its own name in app-private storage, which is the
                    // directory AdapterArticulos reads with getFilesDir(). It is re-encoded as
                    // JPEG at quality 100.
                    try (FileOutputStream outputStream = getContext().openFileOutput(nombre, Context.MODE_PRIVATE)) {
                        response.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    }
                } catch (IOException e) {
                    // A failed save is recorded as an AtemError, and the run continues with the
                    // next file.
                    new AtemError(app.usuario.id, "Error procesando foto descargada", "foto:"+nombre+"\n\n Message:"+e.getMessage()).save(getContext());
                }
                sincroNextFile();
            }
        };

        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The detail comes from the server's "ImageError" response header when there is a
                // response, and from Volley's message otherwise. A download error never stops the
                // chain.
                new AtemError(app.usuario.id, "Error descargando foto", "foto:"+nombre+"\n\n Message:"+(error.networkResponse != null ? error.networkResponse.headers.get("ImageError") : error.getMessage())).save(getContext());
                sincroNextFile();
            }
        };

        // Uri.encode escapes characters such as spaces or '&' in the name so they do not break the
        // query string.
        String urlImagen = app.connection.urlApi + "/getImagen?imagen=" + Uri.encode(nombre);
        // Max width and height of 0 ask Volley to keep the image at its decoded size.
        ImageRequest ir = new ImageRequest(urlImagen, onSuccess, 0, 0, ImageView.ScaleType.CENTER, null, onError);
        VolleySingleton.getInstance(getContext()).addToRequestQueue(ir);
    }

    private void sincronizaFichero(final String nombre, final String tipo) {
        if (nombre==null || nombre.isEmpty()) {
            sincroNextFile();
            return;
        }

        Response.Listener<byte[]> onSuccess = new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                try {
                    try (FileOutputStream outputStream = getContext().openFileOutput(nombre, Context.MODE_PRIVATE)) {
                        // The bytes are written as received, with no decoding.
                        outputStream.write(response);
                    }
                } catch (IOException e) {
                    new AtemError(app.usuario.id, "Error procesando fichero descargado", "fichero:"+nombre+"\n\n Message:"+e.getMessage()).save(getContext());
                }
                sincroNextFile();
            }
        };

        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                new AtemError(app.usuario.id, "Error descargando fichero", "fichero:"+nombre+"\n\n Message:"+(error.networkResponse != null ? error.networkResponse.headers.get("ImageError") : error.getMessage())).save(getContext());
                sincroNextFile();
            }
        };

        // Only nombre is encoded, because tipo comes from the fixed values "ficha" or "tarifa" set
        // in SincroFiles.
        String urlFile = app.connection.urlApi + "/getFichero?tipo="+tipo+"&cref=" + Uri.encode(nombre);
        VolleySingleton.FileRequest fr = new VolleySingleton.FileRequest(urlFile, onSuccess, onError, null);
        VolleySingleton.getInstance(getContext()).addToRequestQueue(fr);
    }

    /**
     * One queued download. nombre is both the server file name and the local file name, and tipo
     * picks the endpoint.
     */
    class fileSincro {
        public String nombre;
        public String tipo;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the data-step chain held by app.sincro is passed to cancel. File requests already
        // queued with Volley are not referenced here.
        app.sincro.cancel(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            this.maInterface=(MainActivityInterface) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (maInterface != null) {
            maInterface = null;
        }
    }

}
