/*
 * Covers orders and reports of Ana's clients: the synced lists, the tabs of a client's screen, the
 * unpaid-receipt rules for new orders, and a new order or report from creation through local save
 * and deletion or sending. Tests move between screens with the inherited openCliente, drawer,
 * click and waitFor helpers, then assert on RecyclerView rows, toasts, dialogs and the app
 * singleton's current order or report. The client screen is a ViewPager of child fragments; tab
 * picks the page by fragment class, InformesFragment for position 1 and PedidosFragment otherwise.
 * Items sent to the API come back on the next sync with a send date, while locally saved ones read
 * "[No enviado]".
 */
package com.privivo.atem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PedidosInformesTest extends AppTest {

    /** Shows a tab of the client's screen and returns its page. */
    View tab(int position) {
        ((ViewPager) view(R.id.vpPager)).setCurrentItem(position);
        // settle lets the pager create the page's fragment before its view is looked up.
        StandIn.settle();
        // get() throws if no child fragment of the wanted class exists yet, which fails the test
        // at the tab rather than later.
        return fragment().getChildFragmentManager().getFragments().stream()
                .filter(f -> f.getClass() == (position == 1 ? InformesFragment.class : PedidosFragment.class))
                .findFirst().get().getView();
    }

    /** A new order for a client with one article added, back on the order screen. */
    void newOrderWithALine(String cliente) {
        // Article A001 is added, which returns to the articles list; the cart icon then reopens
        // the order screen with that one line.
        startOrder(cliente);
        openArticulo("A001");
        click(R.id.btnAgregar);
        waitFor("articulos");
        click(R.id.ivCarrito);
        waitFor("pedido");
    }

    @Test
    public void ordersListIsSyncedNewestFirst() {
        login(ANA, ANA_PASSWORD);
        drawer(R.id.nav_clientes, "clientes");
        drawer(R.id.nav_pedidos, "pedidos");
        // The toast gives the synced count, 4 as in ORDERS; row 3 is today's order of 117.40 with
        // 16 products, dated today.
        assertEquals("4 pedidos", ShadowToast.getTextOfLatestToast());
        assertEquals("Vinoteca Sur", rowText(R.id.rvPedidos, 0, R.id.CNOMCOM));
        assertEquals("Bodega El Olivo", rowText(R.id.rvPedidos, 3, R.id.CNOMCOM));
        assertEquals("(16)", rowText(R.id.rvPedidos, 3, R.id.numProductos));
        assertEquals("117,40 €", rowText(R.id.rvPedidos, 3, R.id.totalProductos));
        assertEquals(Utils.dateSpanish(new java.util.Date()), rowText(R.id.rvPedidos, 3, R.id.enviado));
        // Opened from the drawer, the orders list has no new-order button.
        assertEquals(View.GONE, view(R.id.fabNuevoPedido).getVisibility());
    }

    @Test
    public void aClientsTabListsItsOrdersOrSaysThereAreNone() {
        login(ANA, ANA_PASSWORD);
        openCliente("Bodega El Olivo");
        tab(2);
        // Bodega El Olivo has 2 of Ana's orders; Bar Esquina has none, so its tab shows the empty
        // texts instead of rows.
        assertEquals(2, list(R.id.rvPedidos).getAdapter().getItemCount());
        activity.onBackPressed();
        waitFor("clientes");
        openListed("Bar Esquina");
        View pedidos = tab(2);
        assertEquals("No hay pedidos", ((TextView) pedidos.findViewById(R.id.tvNoItemsTitulo)).getText().toString());
        assertEquals("Utilice el botón + para crear un nuevo pedido", ((TextView) pedidos.findViewById(R.id.tvNoItemsTexto)).getText().toString());
    }

    @Test
    public void unpaidReceiptsRefuseNewOrdersUnlessAGraceDateRuns() {
        login(ANA, ANA_PASSWORD);
        openCliente("Vinoteca Sur");
        tab(2);
        // Vinoteca Sur has more than one unpaid receipt: the dialog refuses the order, the screen
        // stays on cliente and clientesSincronizados is cleared.
        click(R.id.fabNuevoPedido);
        assertTrue(dialogText().startsWith("Múltiples impagos|Este cliente tiene mas de 1 recibo impagado"));
        assertFalse(app().params.clientesSincronizados);
        assertEquals("cliente", tag());

        openCliente("Restaurante La Parra");
        tab(2);
        click(R.id.fabNuevoPedido);
        // Restaurante La Parra has a single unpaid receipt, refused with a different message.
        assertTrue(dialogText().startsWith("Impago|Este cliente tiene 1 recibo impagado"));
        assertEquals("cliente", tag());

        // Casa Pepe's order does start, so app().pedido now belongs to client 106.
        startOrder("Casa Pepe");
        assertEquals(106, app().pedido.cliente_id);
    }

    @Test
    public void aStoredOrderShowsItsSyncedLinesReadOnly() {
        login(ANA, ANA_PASSWORD);
        openCliente("Bodega El Olivo");
        drawer(R.id.nav_pedidos, "pedidos");
        // Row 3 is the synced order of 117.40; opened from storage it shows 2 lines totalling 16
        // products, address 1001, its notes, and hides every editing control.
        clickRow(R.id.rvPedidos, 3);
        waitFor("pedido");
        assertEquals("Pedido", activity.getTitle().toString());
        assertEquals(2, list(R.id.rvDetallesPedido).getAdapter().getItemCount());
        assertEquals("16", text(R.id.fp_numproductos));
        assertEquals("117,40 €", text(R.id.totalProductos));
        assertEquals("Enviado", text(R.id.enviado));
        assertEquals(1001, ((AtemDireccion) ((Spinner) view(R.id.spDirecciones)).getSelectedItem()).id);
        assertEquals("Entregar por la mañana", text(R.id.etNotas));
        for (int id : new int[]{R.id.btnGuardarPedido, R.id.btnEnviarPedido, R.id.btnEliminarPedido, R.id.fabNuevoDetalle, R.id.tvEtiquetaNotas}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
    }

    @Test
    public void aNewOrderIsSavedThenDeletedLocally() {
        login(ANA, ANA_PASSWORD);
        newOrderWithALine("Bodega El Olivo");
        // A new order reads "Nuevo pedido" and cannot be deleted until it has been saved.
        assertEquals("Nuevo pedido", text(R.id.enviado));
        assertEquals(View.GONE, view(R.id.btnEliminarPedido).getVisibility());
        // Tapping the notes label reveals the notes field.
        click(R.id.tvEtiquetaNotas);
        ((EditText) view(R.id.etNotas)).setText("Sin prisa");
        // Saving stores the order locally and returns to the client; it is listed first as "[No
        // enviado]" and reopens with its note and single line.
        click(R.id.btnGuardarPedido);
        waitFor("cliente");
        assertTrue(ShadowToast.showedToast("Pedido guardado"));

        tab(2);
        assertEquals("[No enviado]", rowText(R.id.rvPedidos, 0, R.id.enviado));
        clickRow(R.id.rvPedidos, 0);
        waitFor("pedido");
        assertEquals("[No enviado]", text(R.id.enviado));
        assertEquals("Sin prisa", text(R.id.etNotas));
        assertEquals(1, app().pedido.detalles.size());
        // Deleting the local order returns to the client, leaving only the two synced orders.
        click(R.id.btnEliminarPedido);
        waitFor("cliente");
        assertTrue(ShadowToast.showedToast("Pedido eliminado"));
        tab(2);
        assertEquals(2, list(R.id.rvPedidos).getAdapter().getItemCount());
    }

    @Test
    public void aNewOrderIsSentAndComesBackOnTheNextSync() {
        login(ANA, ANA_PASSWORD);
        newOrderWithALine("Bodega El Olivo");
        // A name with quotes checks that the line text survives sending and the next sync
        // unchanged.
        app().pedido.detalles.get(0).articulo = "Tinto \"Crianza\"";
        click(R.id.btnEnviarPedido);
        waitFor("cliente");
        assertTrue(ShadowToast.showedToast("Pedido enviado"));

        drawer(R.id.nav_pedidos, "pedidos");
        // The sync after sending brings 5 orders, the new one first with 1 product totalling 8,50
        // €.
        assertEquals(5, list(R.id.rvPedidos).getAdapter().getItemCount());
        assertEquals("(1)", rowText(R.id.rvPedidos, 0, R.id.numProductos));
        assertEquals("8,50 €", rowText(R.id.rvPedidos, 0, R.id.totalProductos));
        clickRow(R.id.rvPedidos, 0);
        waitFor("pedido");
        assertEquals("Tinto \"Crianza\"", rowText(R.id.rvDetallesPedido, 0, R.id.CDETALLE));
    }

    @Test
    public void theOrderButtonsFollowItsRules() {
        login(ANA, ANA_PASSWORD);
        startOrder("Bodega El Olivo");
        ConexionSQLiteHelper conn = Utils.getDBconn(activity);
        // Removing the client's addresses and going back rebuilds the order screen; with no
        // address and an empty cart, save, send and delete are all hidden.
        conn.getWritableDatabase().execSQL("DELETE FROM Direcciones WHERE cliente_id=101");
        conn.close();
        activity.onBackPressed();
        waitFor("pedido");
        click(R.id.tvEtiquetaNotas);
        assertEquals(View.VISIBLE, view(R.id.etNotas).getVisibility());
        for (int id : new int[]{R.id.btnGuardarPedido, R.id.btnEnviarPedido, R.id.btnEliminarPedido}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
        assertEquals("La cesta está vacía", text(R.id.tvNoItemsTitulo));

        // For a client not yet sent, an order with a product can be saved but not sent, and no
        // address is offered.
        AtemCliente potencial = unsentClient();
        app().cliente = potencial;
        app().pedido = new AtemPedido();
        app().pedido.agente_id = 1;
        app().pedido.cliente_id = potencial.id;
        app().pedido.numProductos = 1;
        activity.openFragment("pedido");
        waitFor("pedido");
        assertEquals(View.VISIBLE, view(R.id.btnGuardarPedido).getVisibility());
        assertEquals(View.GONE, view(R.id.btnEnviarPedido).getVisibility());
        assertEquals(View.GONE, view(R.id.spDirecciones).getVisibility());

        // With status 3, no client and cliente_id 0 the order is titled an orphan and cannot be
        // sent.
        app().connection.status = 3;
        app().cliente = null;
        app().pedido.cliente_id = 0;
        activity.openFragment("pedido");
        waitFor("pedido");
        assertEquals("¡PEDIDO HUÉRFANO! Debe eliminarlo", activity.getTitle().toString());
        assertEquals(View.GONE, view(R.id.btnEnviarPedido).getVisibility());
    }

    @Test
    public void reportsListIsSyncedNewestFirst() {
        login(ANA, ANA_PASSWORD);
        drawer(R.id.nav_clientes, "clientes");
        drawer(R.id.nav_informes, "informes");
        // The toast gives 3 reports as in REPORTS; row 2 holds the visit text, shown in the
        // CCODCLI field.
        assertEquals("3 informes", ShadowToast.getTextOfLatestToast());
        assertEquals("Vinoteca Sur", rowText(R.id.rvInformes, 0, R.id.CNOMCOM));
        assertEquals("Visita: interesados en el crianza.", rowText(R.id.rvInformes, 2, R.id.CCODCLI));
        assertEquals(View.GONE, view(R.id.fabNuevoInforme).getVisibility());
    }

    /** The client's Informes tab, then + : the new report's screen. */
    void newReport(String cliente) {
        // Opens the client's reports tab and presses + to reach a new report.
        openCliente(cliente);
        tab(1);
        click(R.id.fabNuevoInforme);
        waitFor("informe");
    }

    @Test
    public void aNewReportIgnoresEmptyTextIsSavedAndDeleted() {
        login(ANA, ANA_PASSWORD);
        newReport("Bodega El Olivo");
        assertEquals("Nuevo informe", activity.getTitle().toString());
        // Bodega El Olivo has two addresses; index 1 is address 1002, asserted after saving.
        assertEquals(2, ((Spinner) view(R.id.spDirecciones)).getAdapter().getCount());
        assertEquals(View.GONE, view(R.id.btnEliminarInforme).getVisibility());
        // Saving with empty text is ignored: the screen stays on informe.
        click(R.id.btnGuardarInforme);
        StandIn.settle();
        assertEquals("informe", tag());

        ((Spinner) view(R.id.spDirecciones)).setSelection(1);
        ((EditText) view(R.id.etTexto)).setText("Pedirán en marzo");
        click(R.id.btnGuardarInforme);
        waitFor("cliente");
        assertTrue(ShadowToast.showedToast("Informe guardado"));
        // A locally saved report gets an id above 2000000000.
        assertTrue(app().informe.id > 2000000000);
        assertEquals(1002, app().informe.direccion_id);

        tab(1);
        clickRow(R.id.rvInformes, 0);
        waitFor("informe");
        // The reopened local report is titled "Informe no enviado" and can be deleted, leaving the
        // client's single synced report.
        assertEquals("Informe no enviado", activity.getTitle().toString());
        click(R.id.btnEliminarInforme);
        waitFor("cliente");
        assertTrue(ShadowToast.showedToast("Informe eliminado"));
        tab(1);
        assertEquals(1, list(R.id.rvInformes).getAdapter().getItemCount());
    }

    @Test
    public void aNewReportIsSentAndComesBackOnTheNextSync() {
        login(ANA, ANA_PASSWORD);
        newReport("Restaurante La Parra");
        ((EditText) view(R.id.etTexto)).setText("Quieren probar el albariño");
        // Sending returns to the client; the report comes back first from the sync with its text
        // and a dd/MM/yyyy send date.
        click(R.id.btnEnviarInforme);
        waitFor("cliente");
        assertTrue(ShadowToast.showedToast("Informe enviado"));
        tab(1);
        assertEquals(2, list(R.id.rvInformes).getAdapter().getItemCount());
        assertEquals("Quieren probar el albariño", rowText(R.id.rvInformes, 0, R.id.CCODCLI));
        assertTrue(rowText(R.id.rvInformes, 0, R.id.enviado).matches("\\d\\d/\\d\\d/\\d{4}"));
    }

    @Test
    public void aSentReportIsReadOnly() {
        login(ANA, ANA_PASSWORD);
        drawer(R.id.nav_clientes, "clientes");
        drawer(R.id.nav_informes, "informes");
        // Row 2 is a sent report: its text has no key listener so it cannot be typed into, the
        // buttons are hidden and the address spinner is disabled.
        clickRow(R.id.rvInformes, 2);
        waitFor("informe");
        assertEquals("Visita: interesados en el crianza.", text(R.id.etTexto));
        assertNull(((EditText) view(R.id.etTexto)).getKeyListener());
        assertEquals(View.GONE, view(R.id.layoutBotones).getVisibility());
        assertFalse(view(R.id.spDirecciones).isEnabled());
    }
}
