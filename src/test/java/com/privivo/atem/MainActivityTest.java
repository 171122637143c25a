/*
 * Checks Home after Ana logs in: the counters on the start screen, moving through the floating
 * buttons and the drawer, back handling, toolbar search, the progress overlay and how connection
 * failures are reported. Screens are fragments identified by tags, and every navigation is
 * followed by waitFor on the expected tag so fragment transactions and Volley answers have
 * finished. Expected counters are derived from the seeded ORDERS and REPORTS relative to today, so
 * the assertions hold on any date. Connection states are produced by stopping and restarting the
 * API process, spoiling the token or the sync date, and are read back from
 * app().connection.status.
 */
package com.privivo.atem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import java.security.Permission;
import java.time.LocalDate;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    /** Ana's seeded orders (days ago, total) and reports (days ago). */
    static final double[][] ORDERS = {{0, 117.40}, {20, 90.06}, {200, 66.0}, {400, 126.0}};
    /**
     * Each value is a number of days before today; the home counters are computed from these
     * arrays, so they must match what the API serves for Ana.
     */
    static final int[] REPORTS = {0, 20, 400};

    @Test
    public void homeShowsTheAgentsOrdersAndReportsOfThisMonthAndYear() {
        login(ANA, ANA_PASSWORD);
        // Orders and reports are opened before returning home, so those lists have loaded before
        // the counters are asserted.
        drawer(R.id.nav_pedidos, "pedidos");
        drawer(R.id.nav_informes, "informes");
        activity.onBackPressed();
        waitFor("inicio");

        // month and year are the first day of the current month and year; an item counts when its
        // day is not before that bound.
        LocalDate today = LocalDate.now(), month = today.withDayOfMonth(1), year = today.withDayOfYear(1);
        int ordersMonth = 0, ordersYear = 0, reportsMonth = 0, reportsYear = 0;
        double totalMonth = 0, totalYear = 0;
        // Example on 15 March of a non-leap year: 0 days is in both the month and the year, 20
        // days (23 February) only in the year, 200 and 400 days in neither, giving 1 order worth
        // 117.40 this month and 2 worth 207.46 this year.
        for (double[] o : ORDERS) {
            LocalDate day = today.minusDays((long) o[0]);
            if (!day.isBefore(month)) { ordersMonth++; totalMonth += o[1]; }
            if (!day.isBefore(year)) { ordersYear++; totalYear += o[1]; }
        }
        for (int r : REPORTS) {
            LocalDate day = today.minusDays(r);
            if (!day.isBefore(month)) reportsMonth++;
            if (!day.isBefore(year)) reportsYear++;
        }
        assertEquals("Ana García", text(R.id.tvNombre));
        assertEquals(String.valueOf(ordersMonth), text(R.id.tvPedidosMes));
        assertEquals(euros(totalMonth), text(R.id.tvTotalMes));
        assertEquals(String.valueOf(ordersYear), text(R.id.tvPedidosAño));
        assertEquals(euros(totalYear), text(R.id.tvTotalAño));
        assertEquals(String.valueOf(reportsMonth), text(R.id.tvInformesMes));
        assertEquals(String.valueOf(reportsYear), text(R.id.tvInformesAño));
        // Nothing unsent exists yet, so the pending panel stays hidden.
        assertEquals(View.GONE, view(R.id.lyPendientes).getVisibility());
    }

    static String euros(double total) {
        // Swaps separators through a placeholder to get the Spanish format: 1234.5 gives "1,234.50
        // €", then "1x234.50 €", "1x234,50 €" and finally "1.234,50 €".
        return String.format(Locale.ROOT, "%,.2f €", total).replace(',', 'x').replace('.', ',').replace('x', '.');
    }

    @Test
    public void unsentCountersShowAndOpenTheirListsFiltered() {
        login(ANA, ANA_PASSWORD);
        // One unsent client here plus the report and the order saved with saveTemp below give one
        // pending item of each kind, which makes the pending panel appear.
        unsentClient();
        AtemInforme informe = new AtemInforme();
        informe.cliente_id = 101;
        informe.agente_id = 1;
        informe.texto = "Pendiente";
        informe.saveTemp(activity);
        AtemPedido pedido = new AtemPedido();
        pedido.cliente_id = 101;
        pedido.agente_id = 1;
        pedido.saveTemp(activity);
        // Reopening inicio rebuilds the home fragment so it counts the items just saved.
        activity.openFragment("inicio");
        waitFor("inicio");
        assertEquals(View.VISIBLE, view(R.id.lyPendientes).getVisibility());

        // Each pending counter opens its list already filtered to unsent items, so each list holds
        // exactly one row: the client's name is shown in parentheses, the report and the order
        // read "[No enviado]".
        click(R.id.tvClientesSinEnviar);
        waitFor("clientes");
        assertEquals(1, list(R.id.rvClientes).getAdapter().getItemCount());
        assertEquals("(Bar Nuevo)", rowText(R.id.rvClientes, 0, R.id.CNOMCOM));

        activity.onBackPressed();
        waitFor("inicio");
        click(R.id.tvInformesSinEnviar);
        waitFor("informes");
        assertEquals(1, list(R.id.rvInformes).getAdapter().getItemCount());
        assertEquals("[No enviado]", rowText(R.id.rvInformes, 0, R.id.enviado));

        activity.onBackPressed();
        waitFor("inicio");
        click(R.id.tvPedidosSinEnviar);
        waitFor("pedidos");
        assertEquals(1, list(R.id.rvPedidos).getAdapter().getItemCount());
        assertEquals("[No enviado]", rowText(R.id.rvPedidos, 0, R.id.enviado));
    }

    @Test
    public void homeButtonsOpenTheirListsAndBackReturnsHome() {
        login(ANA, ANA_PASSWORD);
        int[] buttons = {R.id.fabClientes, R.id.fabArticulos, R.id.fabPedidos, R.id.fabInformes};
        String[] tags = {"clientes", "articulos", "pedidos", "informes"};
        // Buttons and tags are paired by index; back from each list must land on inicio before the
        // next button is clicked.
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            waitFor(tags[i]);
            activity.onBackPressed();
            waitFor("inicio");
        }
    }

    @Test
    public void drawerItemsOpenTheirScreensAndClearTheSelection() {
        login(ANA, ANA_PASSWORD);
        int[] items = {R.id.nav_clientes, R.id.nav_articulos, R.id.nav_pedidos, R.id.nav_informes, R.id.nav_tarifas, R.id.nav_recibos, R.id.nav_acerca};
        String[] tags = {"clientes", "articulos", "pedidos", "informes", "tarifas", "recibos", "acerca"};
        for (int i = 0; i < items.length; i++) {
            // A client and the client filter are set before each item, so the assertions prove the
            // drawer cleared them rather than finding them already empty.
            app().cliente = new AtemCliente();
            app().filterClientes = true;
            drawer(items[i], tags[i]);
            assertNull(app().cliente);
            assertFalse(app().filterClientes);
        }
        activity.onBackPressed();
        waitFor("inicio");
    }

    @Test
    public void leavingTheAppRecordsTheLastUse() {
        login(ANA, ANA_PASSWORD);
        // Right after login the last use is 0; stopping the activity stores it, and cierreReciente
        // then reports a recent close.
        assertEquals(0, app().getLastUse());
        main.pause().stop();
        assertTrue(app().cierreReciente());
    }

    @Test
    public void backOnHomeRecordsTheLastUseAndEndsTheApp() {
        login(ANA, ANA_PASSWORD);
        SecurityManager before = System.getSecurityManager();
        // Back on home ends the process with System.exit; this manager turns the exit into a
        // SecurityException carrying the status, so the test JVM survives, and allows every other
        // permission.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            activity.onBackPressed();
            fail("the app did not end");
        } catch (SecurityException e) {
            // The message shows the app exits with status 1.
            assertEquals("exit 1", e.getMessage());
        } finally {
            // Restored in finally, since otherwise any later exit or permission check in this JVM
            // would go through the test's manager.
            System.setSecurityManager(before);
        }
        // The exception stopped onBackPressed at the exit call, yet the close is recorded, so the
        // last use is stored before exiting.
        assertTrue(app().cierreReciente());
    }

    @Test
    public void toolbarSearchFiltersClientsArticlesAndReceipts() {
        login(ANA, ANA_PASSWORD);
        drawer(R.id.nav_clientes, "clientes");
        // "parra" matches 1 client, "albarino" 1 article and "sur" 2 receipts.
        search("parra", R.id.rvClientes, 1);
        drawer(R.id.nav_articulos, "articulos");
        search("albarino", R.id.rvArticulos, 1);
        drawer(R.id.nav_recibos, "recibos");
        search("sur", R.id.rvRecibos, 2);
    }

    private void search(String query, int listId, int count) {
        // Opening the search action creates searchView, and settle lets the menu expand before it
        // is used. Typing without submitting filters the list live; submitting also shows the
        // count as a toast, for example "2 resultados".
        activity.toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        StandIn.settle();
        activity.searchView.setQuery(query, false);
        assertEquals(count, list(listId).getAdapter().getItemCount());
        activity.searchView.setQuery(query, true);
        assertEquals(count + " resultados", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theProgressOverlayStaysUntilEveryRequesterIsDone() {
        login(ANA, ANA_PASSWORD);
        drawer(R.id.nav_recibos, "recibos");
        // The overlay tracks requesters by name: two show it and only one hides it, so it stays
        // visible for "recibos"; after switching to tarifas it is gone.
        activity.showProgress(true, "recibos");
        activity.showProgress(true, "tarifa");
        activity.showProgress(false, "tarifa");
        assertEquals(View.VISIBLE, activity.lyProgress.getVisibility());
        drawer(R.id.nav_tarifas, "tarifas");
        assertEquals(View.GONE, activity.lyProgress.getVisibility());
    }

    @Test
    public void aSyncWithoutTheServerShowsTheIconAndRetryingClearsIt() throws Exception {
        login(ANA, ANA_PASSWORD);
        drawer(R.id.nav_clientes, "clientes");
        // With the API process killed, opening pedidos cannot sync: status becomes 1, the toast
        // reports no Internet and the connection icon appears.
        StandIn.stop();
        drawer(R.id.nav_pedidos, "pedidos");
        assertEquals("No hay conexión a Internet", ShadowToast.getTextOfLatestToast());
        assertEquals(1, app().connection.status);
        assertTrue(activity.itemConnection.isVisible());

        // The icon opens the conexion screen, which repeats the error; once the process is back,
        // btnConectar retries and returns to pedidos, the screen that failed, with status 0 and
        // the icon hidden.
        activity.toolbar.getMenu().performIdentifierAction(R.id.action_connection, 0);
        waitFor("conexion");
        assertEquals("No hay conexión a Internet.", text(R.id.tvTexto));
        StandIn.start();
        click(R.id.btnConectar);
        waitFor("pedidos");
        assertEquals(0, app().connection.status);
        assertFalse(activity.itemConnection.isVisible());
    }

    @Test
    public void aRefusedTokenShowsASnackbarAndTheDetails() {
        login(ANA, ANA_PASSWORD);
        // A token the server rejects gives status 2, a snackbar, and a conexion screen without the
        // retry button.
        app().usuario.token = "caducado";
        drawer(R.id.nav_clientes, "clientes");
        assertTrue(shows("No autorizado, credenciales incorrectas"));
        assertEquals(2, app().connection.status);

        activity.toolbar.getMenu().performIdentifierAction(R.id.action_connection, 0);
        waitFor("conexion");
        assertEquals(View.GONE, view(R.id.btnConectar).getVisibility());
        click(R.id.btnDetalles);
        // The details dialog carries the request URL, built from the API port 18090, agent id 1
        // and the rejected token.
        assertTrue(dialogText().startsWith("No autorizado|http://127.0.0.1:18090/getClientes?id=1&token=caducado"));
    }

    @Test
    public void aServerErrorOffersTheDetailsAndAnEmailToSupport() {
        login(ANA, ANA_PASSWORD);
        // A sync date of "ayer" makes the API answer with error 500, reported as status 4; the
        // snackbar's VER action opens the details.
        app().params.setFechaSincroClientes("ayer");
        drawer(R.id.nav_clientes, "clientes");
        assertEquals(4, app().connection.status);
        find(activity.getWindow().getDecorView(), "VER").performClick();
        StandIn.settle();
        assertTrue(dialogText().startsWith("Server error|El servidor ha sufrido un error 500."));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StandIn.settle();
        // The negative button starts a chooser from the application, so the started activity is
        // read from the application's shadow; its EXTRA_INTENT is the email to the support
        // address, with the dialog title as subject.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(activity.getString(R.string.support_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Server error", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
