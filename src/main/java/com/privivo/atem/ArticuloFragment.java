/*
 * Shows one article and, when an order is open, lets the user add it as an order line or change or
 * delete an existing line. All of this works through shared state in AppSingleton (pedido,
 * detalle, articulo, cliente, usuario). onCreateView binds the widgets, then ConfiguraVista picks
 * one of four modes and seeds quantity, unit price and discount. Text watchers update those values
 * and call ActualizaTotales to recompute the total on every edit. The add button copies the values
 * into app.detalle, inserts or updates it in app.pedido and clears app.detalle before going back.
 * The floating buttons get the article's data-sheet file, downloading it with Volley when it is
 * not already in internal storage, then open or email it through a FileProvider URI.
 */
package com.privivo.atem;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class ArticuloFragment extends Fragment implements View.OnClickListener
{
    /**
     * Shared application state: ConfiguraVista reads the current order, line, article and customer
     * from it, and onClick writes the edited line back into it.
     */
    AppSingleton app;
    // widgets del ui
    private TextView tvCDETALLE;
    private TextView tvDORIGEN;
    private TextView tvSTOCK;
    private TextView tvCREF;
    private TextView tvNPVP;
    private TextView tvPrecioTotal;
    private TextView tvEtiquetaPrecio;
    private TextView tvEtiquetaCantidad;
    private TextView tvEtiquetaDescuento;
    private EditText etPrecio;
    private EditText etDescuento;
    private EditText etCantidad;
    private ImageView ivCIMAGEN;
    private Button btnAgregar;
    private Button btnEliminar;
    private FloatingActionButton fabVerFicha;
    private FloatingActionButton fabEnviarFicha;



    /**
     * Set in onAttach only when the host is MainActivity and cleared in onDetach; used for the
     * title, progress indicator and error dialogs.
     */
    private MainActivityInterface maInterface;
    // Datos del detalle (nuevo o de un detalle existente si se está editando)
    int articulo_id;
    int cantidad;
    float tarifa;

    float descuento;
    float precioUnitario;
    /**
     * Discount is a percentage, not an amount; see ActualizaTotales for the formula.
     */
    float precioTotal;// unidades x precioUnitario - descuento
    /**
     * Used to load the photo: it is app.articulo when no order is open, otherwise a copy reloaded
     * from the database by articulo_id.
     */
    AtemArticulo articulo;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_articulo, container, false);
        // Inicializamos los widgets
        app = AppSingleton.getInstance(getContext());

        tvCDETALLE = view.findViewById(R.id.CDETALLE);
        tvDORIGEN = view.findViewById(R.id.DORIGEN);
        tvSTOCK = view.findViewById(R.id.STOCK);
        tvCREF = view.findViewById(R.id.CREF);
        tvNPVP = view.findViewById(R.id.NPVP);
        tvPrecioTotal = view.findViewById(R.id.tvPrecioTotal);
        tvEtiquetaCantidad = view.findViewById(R.id.tvEtiquetaCantidad);
        tvEtiquetaPrecio = view.findViewById(R.id.tvEtiquetaPrecio);
        tvEtiquetaDescuento = view.findViewById(R.id.tvEtiquetaDescuento);
        etDescuento = view.findViewById(R.id.etDescuento);
        etCantidad = view.findViewById(R.id.etCantidad);
        etPrecio = view.findViewById(R.id.etPrecio);
        btnAgregar = view.findViewById(R.id.btnAgregar);
        btnEliminar = view.findViewById(R.id.btnEliminar);
        ivCIMAGEN = view.findViewById(R.id.ivCIMAGEN);
        fabVerFicha= view.findViewById(R.id.fabVerFicha);
        fabEnviarFicha= view.findViewById(R.id.fabEnviarFicha);

        btnAgregar.setOnClickListener(this);
        btnEliminar.setOnClickListener(this);
        fabVerFicha.setOnClickListener(this);
        fabEnviarFicha.setOnClickListener(this);

        // ConfiguraVista must run after every findViewById above because it writes to each widget.
        // ConfiguraActivity comes after it because it takes the title from tvCDETALLE, which
        // ConfiguraVista fills.
        ConfiguraVista();
        ConfiguraActivity();
        return view ;
    }
    private void ConfiguraActivity() {
        // Needs maInterface, which is set only when the fragment is attached to MainActivity.
        maInterface.setActivityTitle(tvCDETALLE.getText().toString());
        maInterface.showIconSearch(false);
        maInterface.showMessage();

    }
    /**
     * Chooses between four modes: catalogue view with no open order, read-only view of a sent or
     * foreign order, a new line, or editing an existing line (app.detalle set). It then attaches
     * the input listeners and loads the photo.
     */
    void ConfiguraVista()
    {
        // Catalogue mode: every editing field, label and button is hidden; the data-sheet buttons
        // are shown only when the article has a ficha.
        if (app.pedido==null)
        {
            articulo_id = app.articulo.id;
            tvCDETALLE.setText(app.articulo.detalle);
            tvDORIGEN.setText(app.articulo.dorigen);
            tvCREF.setText(app.articulo.referencia);
            tvNPVP.setText(Utils.floatSpanish(app.articulo.tarifa) + " €");
            tvEtiquetaCantidad.setVisibility(View.GONE);
            tvEtiquetaDescuento.setVisibility(View.GONE);
            tvEtiquetaPrecio.setVisibility(View.GONE);
            tvPrecioTotal.setVisibility(View.GONE);

            etDescuento.setVisibility(View.GONE);
            etCantidad.setVisibility(View.GONE);
            etPrecio.setVisibility(View.GONE);

            btnEliminar.setVisibility(View.GONE);
            btnAgregar.setVisibility(View.GONE);
            if (app.articulo.ficha!=null)
            {
                fabEnviarFicha.setVisibility(View.VISIBLE);
                fabVerFicha.setVisibility(View.VISIBLE);}

        }
        else if (app.pedido.enviado() || app.pedido.agente_id != app.usuario.agente_id)
        {
            // Read-only mode, used when the order was already sent or belongs to another agent:
            // values come from app.detalle, the fields are disabled and both buttons are hidden.
            articulo_id = app.detalle.articulo_id;
            tvCDETALLE.setText(app.detalle.articulo);
            tvDORIGEN.setVisibility(View.GONE);
            tvCREF.setText(app.detalle.referencia);
            tvNPVP.setText(Utils.floatSpanish(app.detalle.tarifa) + " €");
            tvPrecioTotal.setText(Utils.floatSpanish(app.detalle.precioTotal) + " €");
            etCantidad.setText(Integer.toString(app.detalle.cantidad));
            etCantidad.setEnabled(false);
            etDescuento.setText(Utils.floatNoDecimal(app.detalle.descuento));
            etDescuento.setEnabled(false);
            etPrecio.setText(Utils.floatSpanish(app.detalle.precioUnitario));
            etPrecio.setEnabled(false);

            btnEliminar.setVisibility(View.GONE);
            btnAgregar.setVisibility(View.GONE);

        }
        else
        {
            if (app.detalle == null)
            {
                // New line: quantity 1, the customer's special discount if there is a customer,
                // and a price taken from the customer's tariff level.
                articulo_id = app.articulo.id;
                cantidad = 1;
                descuento = 0;
                tarifa = app.articulo.tarifa;
                if (app.cliente!=null)
                {
                    descuento = app.cliente.descuentoEspecial;
                    // Tariff levels 2 and 3 select tarifa2 and tarifa3; any other level keeps the
                    // base tarifa.
                    if (app.cliente.tarifa == 2)
                        tarifa = app.articulo.tarifa2;
                    else if (app.cliente.tarifa== 3)
                        tarifa = app.articulo.tarifa3;
                }
                // An alternative tariff of zero falls back to the base price. Example: customer
                // level 3, tarifa3 = 0, tarifa = 12.5, so the price used is 12.5.
                if (tarifa == 0)
                    tarifa = app.articulo.tarifa;
                precioUnitario = tarifa;
                etCantidad.setText(Integer.toString(cantidad));
                etPrecio.setText(Utils.floatSpanish(precioUnitario));
                etDescuento.setText(String.valueOf(descuento));
                // The watchers are attached further down in this method, so these setText calls do
                // not trigger them; the total has to be computed here explicitly.
                ActualizaTotales();

                tvCDETALLE.setText(app.articulo.detalle);
                tvDORIGEN.setText(app.articulo.dorigen);
                tvCREF.setText(app.articulo.referencia);
                tvNPVP.setText( Utils.floatSpanish(app.articulo.tarifa) + " €");
                tvSTOCK.setText("STOCK: " + app.articulo.stock);
                // Overwrites the raw float text set above with the discount formatted without
                // decimals.
                etDescuento.setText(Utils.floatNoDecimal(descuento));

                btnEliminar.setVisibility(View.GONE);

            }
            else // Se está editando el detalle, se usan los datos del detalle recuperado de app
            {
                // Editing an existing line: prices, quantity and discount come from app.detalle.
                // The stock label still reads app.articulo, so that must also be set in this mode.
                articulo_id = app.detalle.articulo_id;
                tarifa = app.detalle.tarifa;
                cantidad = app.detalle.cantidad;
                descuento = app.detalle.descuento;
                precioUnitario = app.detalle.precioUnitario;

                etCantidad.setText(Integer.toString(cantidad));
                etPrecio.setText(Utils.floatSpanish(precioUnitario));
                etDescuento.setText(String.valueOf(descuento));
                ActualizaTotales();

                tvCDETALLE.setText(app.detalle.articulo);
                tvDORIGEN.setVisibility(View.GONE);
                tvCREF.setText(app.detalle.referencia);
                tvNPVP.setText(Utils.floatSpanish(app.detalle.tarifa) + " €");
                tvSTOCK.setText("STOCK: " + app.articulo.stock);
                etDescuento.setText(Utils.floatNoDecimal(descuento));

                // The label changes because onClick updates, rather than inserts, a line whose id
                // is non-zero.
                btnAgregar.setText("Actualizar pedido");
            }

        }
        // Listeners are attached only in the editable modes and only after the fields are seeded,
        // so seeding does not fire them.
        if (etDescuento.getVisibility()!=View.GONE && etDescuento.isEnabled())
        {
            etDescuento.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // On Done, the field is rewritten from the validated value, so an entry that
                    // was rejected shows the value actually in use. Returning false leaves the
                    // default IME handling in place.
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {

                        etDescuento.setText(Utils.floatNoDecimal(descuento));

                    }

                    return false;
                }
            });
            etDescuento.addTextChangedListener(new TextWatcher()
            {

                public void afterTextChanged(Editable s)
                {
                    // Every edit re-parses the field: empty means 0, and a value outside 0–100
                    // becomes 0 with an error. Example: "150" sets descuento to 0, marks the
                    // field, and the total falls back to price × quantity.
                    if (s == null || s.toString().isEmpty())
                        descuento = 0;
                    else
                    {
                        descuento = Float.valueOf(s.toString());
                        if (descuento > 100 || descuento < 0)
                        {
                            descuento = 0;
                            // checkErrors looks at this error text, and the add button refuses to
                            // save while it is set.
                            etDescuento.setError("Valor incorrecto.");
                        }
                    }
                    ActualizaTotales();
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after)
                {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count)
                {
                }

            });
        }
        if (etCantidad.getVisibility()!=View.GONE && etDescuento.isEnabled())
        {
            etCantidad.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        // On Done, shows the quantity actually in use, for example 1 after a
                        // rejected entry.
                        etCantidad.setText(Integer.toString(cantidad));

                    }
                    return false;
                }
            });
            etCantidad.addTextChangedListener(new TextWatcher()
            {

                public void afterTextChanged(Editable s)
                {
                    // Empty text sets quantity 0, which gives a total of 0; a parsed value below 1
                    // is raised to 1 and the field is marked with an error.
                    if (s == null || s.toString().isEmpty())
                        cantidad = 0;
                    else
                    {
                        cantidad = Integer.valueOf(s.toString());
                        if (cantidad < 1)
                        {
                            cantidad = 1;
                            etCantidad.setError("Valor incorrecto.");
                        }
                    }
                    ActualizaTotales();
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after)
                {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count)
                {
                }

            });
        }
        if (etPrecio.getVisibility()!=View.GONE && etDescuento.isEnabled())
        {
            etPrecio.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {

                        etPrecio.setText(Utils.floatSpanish(precioUnitario));

                    }
                    return false;
                }
            });
            etPrecio.addTextChangedListener(new TextWatcher()
            {

                public void afterTextChanged(Editable s)
                {

                    // Empty means a price of 0; a negative value is reset to 0 and marked with an
                    // error.
                    if (s == null || s.toString().isEmpty())
                        precioUnitario = 0;
                    else
                    {
                        // The field shows the price with a decimal comma (Utils.floatSpanish).
                        precioUnitario = Float.valueOf(s.toString().replace(',', '.'));
                        if (precioUnitario < 0)
                        {
                            precioUnitario = 0;
                            etPrecio.setError("Valor incorrecto.");
                        }
                    }
                    ActualizaTotales();
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after)
                {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count)
                {
                }

            });
        }
        // With no order open, the article on screen is app.articulo; otherwise it is rebuilt from
        // the local database.
        if (app.pedido == null)
        {
            articulo = app.articulo;
        }
        else
        {
            articulo = new AtemArticulo();
            articulo.id = articulo_id;
            // loadFromDB needs the id assigned on the line above to find the row.
            articulo.loadFromDB(getContext());

        }
        // The photo name is relative to the app's internal files directory. If the name is empty
        // or the file is missing, the image view keeps whatever the layout defines.
        if(articulo.foto!=null && !articulo.foto.isEmpty() ) {
            File file = new File(getContext().getFilesDir(), articulo.foto);
            if (file.exists()) {

                String fullPath = file.getAbsolutePath();

                Bitmap bitmap = BitmapFactory.decodeFile(fullPath);
                ivCIMAGEN.setImageBitmap(bitmap);

            }
        }

    }

    void ActualizaTotales()
    {
        // Discount is applied as a percentage of price × quantity. Example: 12.5 × 3 × (100 − 10)
        // / 100 = 33.75.
        precioTotal = ((precioUnitario * cantidad) * (100 - descuento)) / 100;
        tvPrecioTotal.setText(Utils.floatSpanish(precioTotal) + " €");

    }


    /**
     * Returns false if any input field still carries an error set by the watchers, which blocks
     * saving.
     */
    boolean checkErrors()
    {
        if (etPrecio.getError() != null)
        {
            return false;
        }
        if (etCantidad.getError() != null )
        {
            return false;
        }
        if (etDescuento.getError() != null)
        {
            return false;
        }
        return true;

    }

    @Override
    public void onClick(View v)
    {

        switch (v.getId())
        {

            case R.id.btnAgregar:
            {

                if (!checkErrors())
                    return;
                // A new line object starts with id 0, which the check below treats as not yet in
                // the order.
                if(app.detalle ==null) app.detalle = new AtemDetallesPedido();

            //-----------------Se rellenan los datos del detalle-----------------------
                app.detalle.articulo_id = articulo_id;
                app.detalle.tarifa = tarifa;

                app.detalle.cantidad = cantidad;
                app.detalle.precioUnitario = precioUnitario;
                app.detalle.descuento = descuento;
                // Name and reference come from the labels that ConfiguraVista filled for this
                // article.
                app.detalle.articulo = tvCDETALLE.getText().toString();
                app.detalle.referencia = tvCREF.getText().toString();
                app.detalle.modificado = new Date();
                // The line totals are computed before it is inserted or updated, and the order
                // totals after, so the order sum includes this line.
                app.detalle.calculaTotales();
                if (app.detalle.id == 0)
                {
                    // A new line gets a random id and is appended; a line that already has an id
                    // replaces its entry through actualizarDetalle.
                    app.detalle.id = Utils.getRandomId();
                    app.pedido.detalles.add(app.detalle);
                }
                else
                    app.pedido.actualizarDetalle(app.detalle);
                // Clearing the current line makes the next visit to this screen start as a new
                // line.
                app.detalle = null;
                app.pedido.calculaTotales();
                Utils.fragmentGoBack(getActivity(), false);


            }
            break;
            case R.id.btnEliminar:
                // ConfiguraVista hides this button in every mode except editing an existing line,
                // so app.detalle is set when it is clicked.
                app.pedido.eliminarDetalle(app.detalle.id);
                app.detalle= null;
                Utils.fragmentGoBack(getActivity(), false);

                break;

            case R.id.fabVerFicha:
                // These buttons are made visible only in catalogue mode when app.articulo.ficha is
                // set.
                DescargaFicha(app.articulo.ficha, "ver");
                break;

            case R.id.fabEnviarFicha:
                DescargaFicha(app.articulo.ficha, "enviar");
                break;
        }
    }

    /**
     * Uses the copy in internal storage if it exists. Otherwise it downloads the file with Volley,
     * saves it under the same name, then views it ("ver") or emails it ("enviar").
     */
    private void DescargaFicha(final String nombre, final String accion)
    {
        File file;
        file = getContext().getFilesDir();

        if(nombre==null || nombre.isEmpty())
            return;
        File  ficha = new File(file, nombre );
        if (ficha.exists())
            {
            if (accion == "enviar" )
                EnviarFicha(nombre);
            else if (accion == "ver" )
                VerFicha(nombre);
            return;
            }
        // On success, hides the progress indicator, writes the bytes to a private file (replacing
        // any file with that name), then runs the requested action; a write failure is shown as an
        // error.
        Response.Listener<byte[]> respuesta =  new Response.Listener<byte[]>()
        {
            @Override
            public void onResponse(byte[] response)
            {
                maInterface.showProgress(false, "articulo");
                try {
                    try (FileOutputStream outputStream = getContext().openFileOutput(nombre, Context.MODE_PRIVATE)) {
                        outputStream.write(response);
                    }
                    if (accion == "enviar" )
                        EnviarFicha(nombre);
                    else if (accion == "ver" )
                        VerFicha(nombre);
                } catch (IOException e)
                {
                    maInterface.showError("Error procesando ficha descargada", "ficha:" + nombre + "\n\n Message:" + e.getMessage(), 1);
                }



            }
        };

        // Any Volley error is reported to the user as the file not existing on the server.
        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                maInterface.showProgress(false, "articulo");
                maInterface.showError("La ficha no existe en el servidor", "ficha:" + nombre , 1);

            }
        };

        // The file name is URL-encoded and sent as the cref query parameter.
        String url = app.connection.urlApi + "/getFichero?tipo=ficha&cref=" + Uri.encode(nombre);
        VolleySingleton.FileRequest request = new VolleySingleton.FileRequest(url, respuesta, onError, null );
        // The tag lets onStop cancel this download through CancelRequest(this).
        request.setTag(this);
        maInterface.showProgress(true, "articulo");
        VolleySingleton.getInstance(getContext()).addToRequestQueue(request);
    }

    /**
     * Shares the saved file through a FileProvider URI. The authority is the package name plus
     * ".fprovider". The message/rfc822 type limits the chooser to mail apps, and the read-grant
     * flag lets the chosen app open the URI.
     */
    private void EnviarFicha(final String nombre)
    {
        File ficha = new File(getContext().getFilesDir(), nombre);
        Uri path = FileProvider.getUriForFile(getContext(),
                getContext().getApplicationContext()
                        .getPackageName() + ".fprovider", ficha);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
// Put the Uri and MIME type in the result Intent
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Ficha de producto " + nombre);
        emailIntent.putExtra(Intent.EXTRA_STREAM, path );
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION );

        try {
            getContext().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            maInterface.showError("Necesita una cuenta de correo para poder enviar emails", "Instale una cuenta de correo en el móvil.", 1);
        }

    }

    /**
     * Opens the saved file as a PDF through a FileProvider URI. setFlags must come before addFlags
     * because it replaces all flags and would drop the read grant.
     */
    private void VerFicha(final String nombre)
    {

        File pdfFile = new File(getContext().getFilesDir(), nombre);
        Uri path = FileProvider.getUriForFile(getContext(),
                getContext().getApplicationContext()
                        .getPackageName() + ".fprovider", pdfFile);


        Intent sacaPDF = new Intent(Intent.ACTION_VIEW);
        sacaPDF.setDataAndType(path, "application/pdf");
        // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        sacaPDF.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        sacaPDF.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent intent = Intent.createChooser(sacaPDF, "Open File");
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            maInterface.showError("Instale un lector de PDF para ver la ficha", "Instale un lector de PDF de la tienda de aplicaciones para poder abrir la ficha.", 1);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves maInterface null.
        if (context instanceof MainActivity) {
            maInterface = (MainActivityInterface) context;

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(maInterface !=null){
            maInterface = null;
        }


    }

    @Override
    public void onStop() {
        // Cancels any pending data-sheet download and hides the progress indicator so it does not
        // stay visible after the screen is left.
        super.onStop();
        VolleySingleton.getInstance(getContext()).CancelRequest(this);
        maInterface.showProgress(false, "articulo");
    }
}
