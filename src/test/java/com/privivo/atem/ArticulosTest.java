/*
 * Checks the articles list and an article's screen, both alone and while an order is being built.
 * Tests outside an order cover row layout, photo and ficha downloads, and opening or sharing a
 * ficha; tests that start with startOrder cover how a line's price is chosen from the client's
 * tariff, how the total follows quantity, price and discount, which values are refused, and
 * editing or removing a line through the cart. A sent order's line is checked to be read-only.
 */
package com.privivo.atem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ArticulosTest extends AppTest {

    @Test
    public void articlesListIsSyncedWithItsPhotos() {
        login(ANA, ANA_PASSWORD);
        drawer(R.id.nav_articulos, "articulos");
        assertEquals("4 artículos", ShadowToast.getTextOfLatestToast());
        String[] refs = {"A001", "A002", "A003", "A006"};
        for (int i = 0; i < refs.length; i++) {
            assertEquals(refs[i], rowText(R.id.rvArticulos, i, R.id.CREF));
            View divider = list(R.id.rvArticulos).findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.divider);
            // Every row but the last shows a divider; the last one's is GONE.
            assertEquals(i == refs.length - 1 ? View.GONE : View.VISIBLE, divider.getVisibility());
        }
        assertEquals("8,50 €", rowText(R.id.rvArticulos, 0, R.id.NPVP));
        File files = activity.getFilesDir();
        // Opening the list downloads the photos into the files directory.
        StandIn.waitUntil(() -> new File(files, "A001.png").exists() && new File(files, "A002.png").exists());

        AdapterArticulos adapter = (AdapterArticulos) list(R.id.rvArticulos).getAdapter();
        AdapterArticulos.ViewHolderArticulos row = (AdapterArticulos.ViewHolderArticulos) list(R.id.rvArticulos).findViewHolderForAdapterPosition(0);
        // The same holder is bound to row 0 and then to row 1 after A002.png is deleted, so a
        // reused holder must drop the old photo and fall back to the bottle_wine drawable.
        adapter.onBindViewHolder(row, 0);
        new File(files, "A002.png").delete();
        adapter.onBindViewHolder(row, 1);
        assertEquals(R.drawable.bottle_wine, shadowOf(row.ivCIMAGEN.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void articleScreenDownloadsItsFichaOnceThenOpensOrSharesIt() {
        login(ANA, ANA_PASSWORD);
        drawer(R.id.nav_articulos, "articulos");
        openArticulo("A001");
        assertEquals("Tinto Crianza", activity.getTitle().toString());
        assertEquals("D.O. Rioja", text(R.id.DORIGEN));
        assertEquals("8,50 €", text(R.id.NPVP));
        // Outside an order the add button is hidden.
        assertEquals(View.GONE, view(R.id.btnAgregar).getVisibility());

        click(R.id.fabVerFicha);
        // The ficha is downloaded before the chooser starts, so the file check follows the wait.
        StandIn.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(new File(activity.getFilesDir(), "A001.pdf").exists());
        Intent ver = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("application/pdf", ver.getType());
        assertEquals("com.privivo.atem.fprovider", ver.getData().getAuthority());

        click(R.id.fabEnviarFicha);
        Intent enviar = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, enviar.getAction());
        assertEquals("Ficha de producto A001.pdf", enviar.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNotNull((Uri) enviar.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aFichaTheServerLacksIsReported() {
        login(ANA, ANA_PASSWORD);
        drawer(R.id.nav_articulos, "articulos");
        openArticulo("A003");
        click(R.id.fabVerFicha);
        // A ficha missing on the server shows a message, writes no file and starts no activity.
        StandIn.waitUntil(() -> shows("La ficha no existe en el servidor"));
        assertFalse(new File(activity.getFilesDir(), "A003.pdf").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aNewLineTakesTheClientsTariffAndDiscountAndIsAddedToTheOrder() {
        login(LUIS, LUIS_PASSWORD);
        startOrder("Taberna Norte");
        openArticulo("A001");
        // Defaults: quantity 1, discount 0 and the price of Taberna Norte's tariff, 7,90.
        assertEquals("1", text(R.id.etCantidad));
        assertEquals("7,90", text(R.id.etPrecio));
        assertEquals("0", text(R.id.etDescuento));
        assertEquals("7,90 €", text(R.id.tvPrecioTotal));
        type(R.id.etCantidad, "3");
        // Total is quantity × price × (1 − discount/100): 3 × 7,90 = 23,70; with 10%, 23,70 × 0,9
        // = 21,33; with price 7.5, 3 × 7,5 × 0,9 = 20,25.
        assertEquals("23,70 €", text(R.id.tvPrecioTotal));
        type(R.id.etDescuento, "10");
        assertEquals("21,33 €", text(R.id.tvPrecioTotal));
        type(R.id.etPrecio, "7.5");
        assertEquals("20,25 €", text(R.id.tvPrecioTotal));
        ((EditText) view(R.id.etPrecio)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("7,50", text(R.id.etPrecio));
        assertEquals("20,25 €", text(R.id.tvPrecioTotal));
        click(R.id.btnAgregar);

        waitFor("articulos");
        // numProductos shows the summed quantity, 3, not the number of lines.
        assertEquals("3", text(R.id.numProductos));
        assertEquals("20,25 €", text(R.id.totalProductos));
        click(R.id.ivCarrito);
        waitFor("pedido");
        assertEquals("Tinto Crianza", rowText(R.id.rvDetallesPedido, 0, R.id.CDETALLE));
        assertEquals("x3", rowText(R.id.rvDetallesPedido, 0, R.id.cantidad));
        assertEquals("(-10%)", rowText(R.id.rvDetallesPedido, 0, R.id.descuento));
    }

    @Test
    public void tariffThreeTakesTarifa3AndFallsBackToTheBasePriceWhenItIsZero() {
        login(ANA, ANA_PASSWORD);
        startOrder("Casa Pepe");
        openArticulo("A001");
        // Casa Pepe takes tarifa 3, 7,20 for A001; A002's tarifa 3 is zero, so its base price 6,00
        // is used.
        assertEquals("7,20", text(R.id.etPrecio));
        activity.onBackPressed();
        waitFor("articulos");
        openArticulo("A002");
        assertEquals("6,00", text(R.id.etPrecio));
    }

    @Test
    public void wrongValuesAreMarkedAndBlockAdding() {
        login(ANA, ANA_PASSWORD);
        startOrder("Bodega El Olivo");
        openArticulo("A001");
        int[] fields = {R.id.etDescuento, R.id.etCantidad, R.id.etPrecio};
        // One field is wrong at a time: discount over 100, quantity 0, negative price; each is put
        // right before the next is broken.
        String[] wrong = {"150", "0", "-1"}, right = {"0", "2", "8.5"};
        for (int i = 0; i < fields.length; i++) {
            type(fields[i], wrong[i]);
            assertEquals("Valor incorrecto.", ((EditText) view(fields[i])).getError().toString());
            click(R.id.btnAgregar);
            StandIn.settle();
            // A refused add keeps the article screen open and adds no line.
            assertEquals("articulo", tag());
            assertTrue(app().pedido.detalles.isEmpty());
            type(fields[i], right[i]);
        }
        click(R.id.btnAgregar);
        waitFor("articulos");
        assertEquals(1, app().pedido.detalles.size());
        // 2 × 8,5 with no discount gives 17.
        assertEquals(17.0f, app().pedido.totalProductos, 0.001);
    }

    @Test
    public void aLineIsEditedOrRemovedFromTheOrder() {
        login(ANA, ANA_PASSWORD);
        startOrder("Bodega El Olivo");
        openArticulo("A001");
        click(R.id.btnAgregar);
        waitFor("articulos");
        click(R.id.ivCarrito);
        waitFor("pedido");

        clickRow(R.id.rvDetallesPedido, 0);
        waitFor("articulo");
        // Opened from the cart the button updates; quantity 4 must replace the line, leaving one.
        assertEquals("Actualizar pedido", text(R.id.btnAgregar));
        type(R.id.etCantidad, "4");
        click(R.id.btnAgregar);
        waitFor("pedido");
        assertEquals(1, app().pedido.detalles.size());
        assertEquals("x4", rowText(R.id.rvDetallesPedido, 0, R.id.cantidad));

        clickRow(R.id.rvDetallesPedido, 0);
        waitFor("articulo");
        click(R.id.btnEliminar);
        waitFor("pedido");
        assertTrue(app().pedido.detalles.isEmpty());
        // Removing the only line leaves the cart's empty-state text.
        assertEquals("La cesta está vacía", text(R.id.tvNoItemsTitulo));
    }

    @Test
    public void aSentOrdersLineIsReadOnly() {
        login(ANA, ANA_PASSWORD);
        drawer(R.id.nav_clientes, "clientes");
        drawer(R.id.nav_pedidos, "pedidos");
        // Row 3 of Ana's orders is a sent order; its line opens with fields disabled and both
        // buttons hidden.
        clickRow(R.id.rvPedidos, 3);
        waitFor("pedido");
        clickRow(R.id.rvDetallesPedido, 0);
        waitFor("articulo");
        assertFalse(view(R.id.etCantidad).isEnabled());
        assertFalse(view(R.id.etPrecio).isEnabled());
        assertEquals(View.GONE, view(R.id.btnAgregar).getVisibility());
        assertEquals(View.GONE, view(R.id.btnEliminar).getVisibility());
    }
}
