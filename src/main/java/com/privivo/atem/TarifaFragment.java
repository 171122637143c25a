/*
 * Shows one tariff document picked in the list screen and lets the user open it in a viewer or
 * send it by email. Both buttons go through DescargaTarifa. It reuses a copy already stored in the
 * app's private files directory, or downloads one first through the shared Volley queue. It then
 * hands the file to VerTarifa or EnviarTarifa. The selected tariff comes from the shared
 * AppSingleton, and the title, progress and errors all go through the host's
 * MainActivityInterface, which must be attached before onCreateView runs.
 */
package com.privivo.atem;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TarifaFragment extends Fragment implements View.OnClickListener {


    /**
     * Shared application state; its tarifa field holds the document picked in TarifasFragment
     * before this screen is opened.
     */
    AppSingleton app;
    /**
     * Set in onAttach only when the host is MainActivity and cleared in onDetach; onCreateView and
     * onStop call it without a null check.
     */
    private MainActivityInterface maInterface;
    private TextView tvCTARIFA;
    private FloatingActionButton fabVerTarifa;
    private FloatingActionButton fabEnviarTarifa;
    AtemTarifa tarifa;

    public TarifaFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vista = inflater.inflate(R.layout.fragment_tarifa, container, false);
        app = AppSingleton.getInstance(getContext());

        tvCTARIFA = vista.findViewById(R.id.CTARIFA);
        fabVerTarifa = vista.findViewById(R.id.fabVerTarifa);
        fabEnviarTarifa = vista.findViewById(R.id.fabEnviarTarifa);

        // ConfiguraVista must run first because ConfiguraActivity uses the text it puts in
        // tvCTARIFA as the activity title.
        ConfiguraVista();
        ConfiguraActivity();

        return vista;
    }

    private void ConfiguraActivity() {
        maInterface.setActivityTitle(tvCTARIFA.getText().toString());
        maInterface.showIconSearch(false);
        maInterface.showMessage();
    }

    void ConfiguraVista() {
        tvCTARIFA.setText(app.tarifa.nombre);

        fabVerTarifa.setOnClickListener(this);
        fabEnviarTarifa.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id=v.getId();

        if (id==R.id.fabVerTarifa){
            DescargaTarifa(app.tarifa.nombre,"ver");
        }
        else if (id==R.id.fabEnviarTarifa){
            DescargaTarifa(app.tarifa.nombre,"enviar");
        }
    }

    /**
     * The tariff name serves both as the local file name and as the cref query parameter. A file
     * already in getFilesDir() is acted on at once, so later taps work from the stored copy.
     * Otherwise a request is queued and the chosen action runs from its success callback.
     */
    private void DescargaTarifa(final String nombre, final String accion) {

        File pathFile = getContext().getFilesDir();

        // A missing or empty name gives nothing to look up or download, so the tap does nothing.
        if (nombre==null || nombre.isEmpty()) return;

        boolean fileExist = new File(pathFile, nombre).exists();

        if (fileExist) {
            if (accion == "enviar") EnviarTarifa(nombre);
            else if (accion == "ver") VerTarifa(nombre);
        } else {
            Response.Listener<byte[]> listener = new Response.Listener<byte[]>() {
                @Override
                public void onResponse(byte[] response) {
                    maInterface.showProgress(false, "tarifa");
                    try {
                        // The stream is closed by try-with-resources before the intent is
                        // launched, so the other app reads a fully written file.
                        try (FileOutputStream outputStream = getContext().openFileOutput(nombre, Context.MODE_PRIVATE)) {
                            outputStream.write(response);
                        }

                        if (accion == "enviar") EnviarTarifa(nombre);
                        else if (accion == "ver") VerTarifa(nombre);

                    } catch (IOException e) {
                        // A failed write skips the action and reports the file name with the
                        // exception message.
                        maInterface.showError("Error procesando documento descargado", "documento:" + nombre + "\n\n Message:" + e.getMessage(), 1);
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Progress is hidden on both callback paths, under the same "tarifa" key used
                    // when it was shown.
                    maInterface.showProgress(false, "tarifa");
                    maInterface.showError("El documento no existe en el servidor", "documento:" + nombre, 1);
                }
            };

            // Uri.encode protects the query, e.g. a name "Tarifa 2.pdf" is sent as
            // cref=Tarifa%202.pdf.
            VolleySingleton.FileRequest request = new VolleySingleton.FileRequest
                    (app.connection.urlApi + "/getFichero?tipo=tarifa&cref=" + Uri.encode(nombre), listener, errorListener,null);

            // Tagging with the fragment itself lets onStop cancel exactly the requests it queued.
            request.setTag(this);

            maInterface.showProgress(true,"tarifa");
            VolleySingleton.getInstance(getContext()).addToRequestQueue(request);
        }
    }

    private void EnviarTarifa(String nombre) {
        File filesDirectory = getContext().getFilesDir();

        File documentFile = new File(filesDirectory, nombre);

        // The authority is the package name plus ".fprovider" and must match the FileProvider
        // declared for the app, or getUriForFile throws IllegalArgumentException.
        Uri fileUri = FileProvider.getUriForFile(getContext(),
                getContext().getApplicationContext().getPackageName() +
                        ".fprovider", documentFile);

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        // The message/rfc822 type narrows the chooser to email apps; the file name becomes the
        // subject and the content URI the attachment.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, nombre);
        emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // Without this grant the receiving app could not read a file in this app's private
        // storage.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            getContext().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        }
        catch (android.content.ActivityNotFoundException ex) {
            maInterface.showError("Necesita una cuenta de correo para poder enviar emails","Instale una cuenta de correo en el móvil.",1);
        }
    }

    private void VerTarifa(String nombre) {
        File filesDirectory = getContext().getFilesDir();

        File documentFile = new File(filesDirectory, nombre);

        Uri fileUri = FileProvider.getUriForFile(getContext(),
                getContext().getApplicationContext().getPackageName() +
                        ".fprovider", documentFile);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(fileUri);
        // setFlags replaces all flags, so it must come before addFlags or the read grant would be
        // lost; NO_HISTORY keeps the viewer out of the back stack once left.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        Intent chooser = Intent.createChooser(intent, "Open File");
        try {
            startActivity(chooser);
        } catch (ActivityNotFoundException ex) {
            maInterface.showError("Instale una aplicación para ver el documento","Instale una app adecuada de la tienda de aplicaciones para poder abrir el documento.",1);
        }
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            maInterface = (MainActivityInterface) context;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (maInterface != null) {
            maInterface = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling by tag drops a pending download so its callbacks are not delivered to a
        // stopped fragment.
        VolleySingleton.getInstance(getContext()).CancelRequest(this);
        maInterface.showProgress(false,"tarifa");
    }
}
