/*
 * Drives the about screen and the screens a sync fills, each test entering as a user through login
 * and moving with drawer. sincronizar presses the sync button and returns every status text shown,
 * so tests can check the step order, image downloads and the failure path. count reads the local
 * database directly to check what a sync or a listener stored. Other tests cover manager mode,
 * which changes the session token and widens the lists to every agent, the price-list documents
 * and the overdue receipts.
 */
package com.privivo.atem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AcercaTest extends AppTest {

    /** Runs Sincronizar and returns every text its status line showed. */
    List<String> sincronizar() {
        List<String> steps = new ArrayList<>();
        ((TextView) view(R.id.tvSincronizar)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { steps.add(s.toString()); }
        });
        click(R.id.btnSincronizar);
        // The button's return to VISIBLE ends the wait; a finished and a failed sync must both
        // give it back.
        StandIn.waitUntil(() -> view(R.id.btnSincronizar).getVisibility() == View.VISIBLE);
        return steps;
    }

    @Test
    public void fullSyncRunsTheSevenStepsInOrder() {
        login(ANA, ANA_PASSWORD);
        drawer(R.id.nav_acerca, "acerca");
        assertEquals("Atem v1.1.0  BD v1 Externa", text(R.id.tvVersion));
        assertEquals(View.GONE, view(R.id.swGerente).getVisibility());
        // Comparing whole lists checks the order and that no step is skipped or shown twice, with
        // the completion text last.
        assertEquals(Arrays.asList(
                "Paso 1 de 7: sincronizando clientes...",
                "Paso 2 de 7: sincronizando direcciones...",
                "Paso 3 de 7: sincronizando informes...",
                "Paso 4 de 7: sincronizando pedidos...",
                "Paso 5 de 7: sincronizando detalles de pedido...",
                "Paso 6 de 7: sincronizando artículos...",
                "Paso 7 de 7: sincronizando recibos...",
                "Sincronización completada."), sincronizar());
        assertEquals(View.INVISIBLE, view(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.swImagenes).getVisibility());
        assertEquals(6, count("SELECT * FROM Clientes"));
        assertEquals(4, count("SELECT * FROM Recibos"));
    }

    @Test
    public void withImagesEveryFileIsFetchedAndFailuresAreRecorded() {
        login(ANA, ANA_PASSWORD);
        // Price lists are opened once before the sync; the files checked below include their
        // documents.
        drawer(R.id.nav_tarifas, "tarifas");
        drawer(R.id.nav_acerca, "acerca");
        ((Switch) view(R.id.swImagenes)).setChecked(true);
        List<String> steps = sincronizar();
        // containsAll checks presence, not order; A003.pdf and tarifa_2019.pdf get a download line
        // even though both fail below.
        assertTrue(steps.containsAll(Arrays.asList("Descargando A001.png", "Descargando A003.pdf", "Descargando tarifa_2019.pdf")));
        // The sync still ends as completed, so failed downloads do not stop it.
        assertEquals("Sincronización completada.", steps.get(steps.size() - 1));
        for (String name : new String[]{"A001.png", "A002.png", "A001.pdf", "tarifa_general.pdf", "tarifa_hosteleria+bares.pdf"}) {
            assertTrue(name, new File(activity.getFilesDir(), name).exists());
        }
        assertFalse(new File(activity.getFilesDir(), "A003.pdf").exists());
        // Each failure is one depuracion row, two here; the LIKE pattern needs the message to
        // start with the file's name and end with the server's reason.
        assertEquals(2, count("SELECT * FROM depuracion WHERE titulo='Error descargando fichero'"));
        assertEquals(1, count("SELECT * FROM depuracion WHERE mensaje LIKE 'fichero:tarifa_2019.pdf%No existe el fichero tarifa_2019.pdf'"));
        // A second run with the switch still on downloads A001.png again, though the file now
        // exists.
        assertTrue(sincronizar().contains("Descargando A001.png"));
    }

    @Test
    public void aFailedStepEndsTheSyncAndGivesTheButtonBack() throws Exception {
        login(ANA, ANA_PASSWORD);
        drawer(R.id.nav_acerca, "acerca");
        // With StandIn stopped before the click, the first step fails; the error text must be the
        // last one shown and the images switch visible again.
        StandIn.stop();
        List<String> steps = sincronizar();
        assertEquals("Ocurrió un error durante la sincronización", steps.get(steps.size() - 1));
        assertEquals(View.VISIBLE, view(R.id.swImagenes).getVisibility());
    }

    @Test
    public void aSyncAnswerWithoutDataFailsAndABrokenRowIsSkippedAlone() throws Exception {
        login(ANA, ANA_PASSWORD);
        List<Boolean> results = new ArrayList<>();
        Sincro sincro = app().sincro;
        // The listener is built directly as an inner class of the app's Sincro; each result
        // callback appends its ok flag. An answer without a data key must report false.
        sincro.new SincroJSONResponseListener("clientes", (tipo, ok) -> results.add(ok), activity, sincro)
                .onResponse(new JSONObject("{\"error\":\"sin datos\"}"));
        // The first array element is a string, not an object: it is skipped, the second row is
        // still stored and the callback reports true.
        sincro.new SincroJSONResponseListener("clientes", (tipo, ok) -> results.add(ok), activity, sincro)
                .onResponse(new JSONObject("{\"data\":[\"roto\",{\"id\":90,\"nombreComercial\":\"Bar Uno\",\"agente_id\":1,\"modificado\":\"null\"}]}"));
        assertEquals(Arrays.asList(false, true), results);
        // The text "null" in modificado is stored as SQL NULL.
        assertEquals(1, count("SELECT * FROM Clientes WHERE id=90 AND modificado IS NULL"));
    }

    /**
     * Opens a fresh connection per query and closes cursor and connection before returning; the
     * result is the row count, not a column value.
     */
    int count(String sql) {
        ConexionSQLiteHelper conn = Utils.getDBconn(activity);
        SQLiteDatabase db = conn.getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        conn.close();
        return n;
    }

    @Test
    public void managerModeListsEveryAgentsRowsWithTheirCodes() {
        login(LUIS, LUIS_PASSWORD);
        drawer(R.id.nav_acerca, "acerca");
        Switch gerente = (Switch) view(R.id.swGerente);
        assertEquals(View.VISIBLE, gerente.getVisibility());
        String token = app().usuario.token;
        // Turning the switch on prefixes the token with GERENTE; turning it off at the end must
        // restore the exact token saved here.
        gerente.setChecked(true);
        assertEquals("GERENTE" + token, app().usuario.token);

        drawer(R.id.nav_clientes, "clientes");
        // Manager mode lists other agents' rows too, and CCODAGE shows each row's agent: agent 1
        // heads the clients, agent 2 the orders and reports.
        assertEquals(8, list(R.id.rvClientes).getAdapter().getItemCount());
        assertEquals("1", rowText(R.id.rvClientes, 0, R.id.CCODAGE));
        drawer(R.id.nav_pedidos, "pedidos");
        assertEquals(5, list(R.id.rvPedidos).getAdapter().getItemCount());
        assertEquals("2", rowText(R.id.rvPedidos, 0, R.id.CCODAGE));
        drawer(R.id.nav_informes, "informes");
        assertEquals(4, list(R.id.rvInformes).getAdapter().getItemCount());
        assertEquals("2", rowText(R.id.rvInformes, 0, R.id.CCODAGE));

        drawer(R.id.nav_acerca, "acerca");
        ((Switch) view(R.id.swGerente)).setChecked(false);
        assertEquals(token, app().usuario.token);
    }

    @Test
    public void priceListsDownloadTheirDocumentOnceThenOpenOrShareIt() {
        login(ANA, ANA_PASSWORD);
        drawer(R.id.nav_tarifas, "tarifas");
        assertEquals("3 documentos", ShadowToast.getTextOfLatestToast());
        assertEquals("tarifa_2019.pdf", rowText(R.id.rvTarifas, 0, R.id.CTARIFA));
        clickRow(R.id.rvTarifas, 2);
        waitFor("tarifa");
        assertEquals("tarifa_hosteleria+bares.pdf", activity.getTitle().toString());

        click(R.id.fabVerTarifa);
        // The started intent is a chooser whose wrapped intent, in EXTRA_INTENT, opens the
        // downloaded file through the app's FileProvider authority.
        StandIn.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent ver = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("com.privivo.atem.fprovider", ver.getData().getAuthority());
        assertTrue(new File(activity.getFilesDir(), "tarifa_hosteleria+bares.pdf").exists());

        // No wait here: the document is already on the device, so the share chooser starts within
        // the click, with the file name as subject.
        click(R.id.fabEnviarTarifa);
        Intent enviar = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, enviar.getAction());
        assertEquals("tarifa_hosteleria+bares.pdf", enviar.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.onBackPressed();
        waitFor("tarifas");
        // Row 0's document is missing on the server, so the view button ends in a message on
        // screen.
        clickRow(R.id.rvTarifas, 0);
        waitFor("tarifa");
        click(R.id.fabVerTarifa);
        StandIn.waitUntil(() -> shows("El documento no existe en el servidor"));
    }

    @Test
    public void overdueReceiptsAreListedByClientSearchedWithoutAccentsAndOpenTheClient() {
        login(LUIS, LUIS_PASSWORD);
        drawer(R.id.nav_clientes, "clientes");
        drawer(R.id.nav_recibos, "recibos");
        assertEquals("1 recibos", ShadowToast.getTextOfLatestToast());
        assertEquals("Mesón Castilla", rowText(R.id.rvRecibos, 0, R.id.CNOMCOM));
        assertEquals("75,00 €", rowText(R.id.rvRecibos, 0, R.id.CIMPORTE));
        ((RecibosFragment) fragment()).adapter.filter("meson");
        assertEquals(1, list(R.id.rvRecibos).getAdapter().getItemCount());
        clickRow(R.id.rvRecibos, 0);
        waitFor("cliente");
        assertEquals("Mesón Castilla", activity.getTitle().toString());
    }

    @Test
    public void withoutASyncThePriceListsAndReceiptsSayTheyAreEmpty() throws Exception {
        login(ANA, ANA_PASSWORD);
        // StandIn is stopped right after login, so neither screen gets data and both show their
        // empty-state title.
        StandIn.stop();
        drawer(R.id.nav_tarifas, "tarifas");
        assertEquals("No hay documentos", text(R.id.tvNoItemsTitulo));
        drawer(R.id.nav_recibos, "recibos");
        assertEquals("No hay recibos vencidos", text(R.id.tvNoItemsTitulo));
    }
}
