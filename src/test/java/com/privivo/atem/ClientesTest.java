/*
 * Covers the clients list and a client's screens: sorting and colour marks, the ficha with phones,
 * addresses and receipts, and leaving a client mid-load. Other tests build potential clients on
 * the device, with the form or unsentClient, then send them, which moves them and their reports to
 * the server's id, or delete them, which asks first when orders exist. openClientes logs Ana in
 * and opens the list; color reads a row name's text colour.
 */
package com.privivo.atem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ClientesTest extends AppTest {

    void openClientes() {
        login(ANA, ANA_PASSWORD);
        drawer(R.id.nav_clientes, "clientes");
    }

    @Test
    public void clientsListIsSyncedSortedAndMarked() {
        openClientes();
        // The potential client, in parentheses, comes first with "Cliente potencial" as subtitle;
        // the rest run from Bar Esquina to Vinoteca Sur.
        assertEquals("6 clientes", ShadowToast.getTextOfLatestToast());
        assertEquals("(Hotel Mar)", rowText(R.id.rvClientes, 0, R.id.CNOMCOM));
        assertEquals("Cliente potencial", rowText(R.id.rvClientes, 0, R.id.CNOMCLI));
        assertEquals("Bar Esquina", rowText(R.id.rvClientes, 1, R.id.CNOMCOM));
        assertEquals("Vinoteca Sur", rowText(R.id.rvClientes, 5, R.id.CNOMCOM));
        // Row 0 is blue, rows 1 and 5 red, row 2 black; row 2 shows an empty code.
        assertEquals(Color.BLUE, color(0));
        assertEquals(Color.RED, color(1));
        assertEquals(Color.BLACK, color(2));
        assertEquals(Color.RED, color(5));
        assertEquals("", rowText(R.id.rvClientes, 2, R.id.CCODCLI));

        clickRow(R.id.rvClientes, 2);
        waitFor("cliente");
        assertEquals("Bodega El Olivo", activity.getTitle().toString());
    }

    @Test
    public void leavingTheClientDuringItsSyncLetsItsProgressEndOnReturn() throws Exception {
        openClientes();
        // STOP is signalled before the client opens and CONT after moving to articles, so the
        // client's load finishes while another screen is shown.
        StandIn.signal("STOP");
        clickRow(R.id.rvClientes, 2);
        StandIn.settle();
        activity.openFragment("articulos");
        StandIn.settle();
        StandIn.signal("CONT");
        waitFor("articulos");
        activity.onBackPressed();
        // waitFor also needs progressRequesters empty, so getting here shows the client's progress
        // request was released; its two addresses are listed.
        waitFor("cliente");
        assertEquals(2, list(R.id.rvDirecciones).getAdapter().getItemCount());
    }

    private int color(int row) {
        return ((TextView) list(R.id.rvClientes).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.CNOMCOM)).getCurrentTextColor();
    }

    @Test
    public void clientScreenShowsTheFichaWithPhonesAddressesAndReceipts() {
        openClientes();
        openListed("Restaurante La Parra");
        assertEquals("La Parra Hostelería S.L.", text(R.id.CNOMCLI));
        assertEquals("B26000002", text(R.id.CDNICIF));
        ViewPager pager = (ViewPager) view(R.id.vpPager);
        assertEquals("Ficha", pager.getAdapter().getPageTitle(0));
        assertEquals("Informes", pager.getAdapter().getPageTitle(1));
        assertEquals("Pedidos", pager.getAdapter().getPageTitle(2));
        assertEquals("Jorge Sanz", text(R.id.tvCCONTACTO));
        assertEquals("Recibo 60 días", text(R.id.tvCDESPAGO));
        // The second phone is hidden; the ficha shows one receipt, counted in impagados.
        assertEquals(View.GONE, view(R.id.lyCTFO2CLI).getVisibility());
        assertEquals("Local", rowText(R.id.rvDirecciones, 0, R.id.CNOMCOM));
        assertEquals("R-0102-01", rowText(R.id.rvRecibos, 0, R.id.CRECIBO));
        assertEquals(1, app().cliente.impagados);

        click(R.id.lyCTFO1CLI);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Tapping the first phone starts a dial intent with its number.
        assertEquals("tel:941000002", dial.getDataString());

        clickRow(R.id.rvDirecciones, 0);
        // The maps intent is started from the application, not the activity, with spaces and
        // commas percent-encoded.
        Intent maps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("geo:0,0?q=Plaza%20de%20la%20Paz%203%2C%20Haro", maps.getDataString());
        // '#' and '%' in an address must survive encoding: decoding the data gives the text back.
        activity.openMaps("Calle 8 #2, 100% Haro");
        maps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("geo:0,0?q=Calle 8 #2, 100% Haro", Uri.decode(maps.getDataString()));
    }

    @Test
    public void aPotentialClientShowsItsContactNotesAndEmail() {
        openClientes();
        openListed("(Hotel Mar)");
        assertEquals("Pablo Mar", text(R.id.tvCCONTACTOPOTENCIAL));
        assertEquals("Abre en primavera", text(R.id.tvCOBSCLIPOTENCIAL));
        assertEquals("info@hotelmar.example", text(R.id.tvEMAILPOTENCIAL));
        // A potential client shows its contact, notes and email, with no modify button, and its
        // lists show "Cliente potencial" as empty state.
        assertEquals(View.GONE, view(R.id.btnModificarCliente).getVisibility());
        assertEquals("Cliente potencial", text(R.id.tvNoItemsTitulo));
    }

    @Test
    public void aNewPotentialClientNeedsNameAndAddressAndIsSavedUnsent() {
        openClientes();
        click(R.id.fabNuevoCliente);
        waitFor("clienteNuevo");
        assertEquals("Nuevo cliente potencial", activity.getTitle().toString());
        // Saving checks the name first and the address next, each marked "Campo requerido" while
        // empty.
        click(R.id.btnGuardarCliente);
        assertEquals("Campo requerido", ((EditText) view(R.id.etCNOMCOM)).getError().toString());
        ((EditText) view(R.id.etCNOMCOM)).setText("Bar Nuevo");
        click(R.id.btnGuardarCliente);
        assertEquals("Campo requerido", ((EditText) view(R.id.etPOTENCIALDIRECCION)).getError().toString());
        ((EditText) view(R.id.etPOTENCIALDIRECCION)).setText("C/ Nueva 1, Logroño");
        ((EditText) view(R.id.etCOBSCLI)).setText("Llamar el lunes");
        click(R.id.btnGuardarCliente);

        waitFor("clientes");
        assertTrue(ShadowToast.showedToast("Cliente guardado"));
        assertEquals("(Bar Nuevo)", rowText(R.id.rvClientes, 0, R.id.CNOMCOM));
        // The saved client is listed with parentheses around its name, "[No enviado]" as code and
        // a temporary id above 2000000000.
        assertEquals("[No enviado]", rowText(R.id.rvClientes, 0, R.id.CCODCLI));
        assertTrue(((AdapterClientes) list(R.id.rvClientes).getAdapter()).filteredClientes.get(0).id > 2000000000);

        openListed("(Bar Nuevo)");
        assertEquals("Llamar el lunes", text(R.id.tvCOBSCLIPOTENCIAL));
        click(R.id.btnModificarCliente);
        waitFor("clienteNuevo");
        // The form shows the name without the parentheses.
        assertEquals("Bar Nuevo", ((EditText) view(R.id.etCNOMCOM)).getText().toString());
    }

    @Test
    public void sendingAClientMovesItAndItsOrdersAndReportsToTheServersId() {
        openClientes();
        AtemCliente nuevo = unsentClient();
        int temporal = nuevo.id;
        AtemInforme informe = new AtemInforme();
        informe.cliente_id = temporal;
        informe.agente_id = 1;
        // A report tied to the temporary id, to check it follows the client to its new id.
        informe.saveTemp(activity);

        app().cliente = nuevo;
        activity.openFragment("clienteNuevo");
        waitFor("clienteNuevo");
        ((EditText) view(R.id.etCOBSCLI)).setText("Terraza grande");
        click(R.id.btnEnviarCliente);
        waitFor("clientes");
        assertTrue(ShadowToast.showedToast("Cliente enviado"));

        // The server's answer gives id 203, written to the session client and the stored row with
        // name and notes; tienePedidosInformes shows the report moved.
        assertEquals(203, app().cliente.id);
        AtemCliente guardado = new AtemCliente();
        guardado.id = 203;
        guardado.loadFromDB(activity);
        assertEquals("(Bar Nuevo)", guardado.nombre);
        assertEquals("Terraza grande", guardado.notas);
        assertTrue(guardado.tienePedidosInformes(activity));
    }

    @Test
    public void deletingAnUnsentClientAsksFirstWhenItHasOrdersOrReports() {
        openClientes();
        AtemCliente nuevo = unsentClient();
        AtemPedido pedido = new AtemPedido();
        pedido.cliente_id = nuevo.id;
        pedido.agente_id = 1;
        pedido.saveTemp(activity);

        app().cliente = nuevo;
        activity.openFragment("clienteNuevo");
        waitFor("clienteNuevo");
        click(R.id.btnEliminarCliente);
        StandIn.settle();
        // With an order attached, delete asks first; the dialog's title and message start as
        // shown.
        assertTrue(dialogText().startsWith("Eliminar cliente|¡Atención!"));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("clientes");
        assertTrue(ShadowToast.showedToast("Cliente eliminado"));
        // After confirming, the client's orders are gone and its stored row no longer loads.
        assertFalse(nuevo.tienePedidosInformes(activity));
        AtemCliente borrado = new AtemCliente();
        borrado.id = nuevo.id;
        borrado.loadFromDB(activity);
        assertNull(borrado.nombreComercial);
    }

    @Test
    public void withoutUnsentClientsTheFilteredListIsEmpty() {
        login(ANA, ANA_PASSWORD);
        // With filterClientes set and no unsent clients, the list shows its empty state with "sin
        // enviar".
        app().filterClientes = true;
        activity.openMainFragment("clientes");
        waitFor("clientes");
        assertEquals(View.VISIBLE, view(R.id.lyNoItems).getVisibility());
        assertEquals("No hay clientes", text(R.id.tvNoItemsTitulo));
        assertEquals("sin enviar", text(R.id.tvNoItemsTexto));
    }
}
