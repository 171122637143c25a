package com.privivo.atem;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the app's tests: the stand-in runs afresh for each test, and the app is entered as a
 * person does, through LoginActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String ANA = "ana", ANA_PASSWORD = "ana123", LUIS = "luis", LUIS_PASSWORD = "luis123";

    ActivityController<MainActivity> main;
    MainActivity activity;

    @Before
    public void startStandIn() throws Exception {
        StandIn.resetSingletons();
        StandIn.start();
    }

    @After
    public void stopStandIn() throws Exception {
        StandIn.stop();
    }

    /** Logs in through LoginActivity and opens the MainActivity it starts, on its home screen. */
    MainActivity login(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        StandIn.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return enter(shadowOf(login).getNextStartedActivity());
    }

    MainActivity enter(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = main.get();
        StandIn.waitUntil(() -> "inicio".equals(tag()));
        return activity;
    }

    /** Opens a client from the clients list. */
    void openCliente(String nombreComercial) {
        drawer(R.id.nav_clientes, "clientes");
        openListed(nombreComercial);
    }

    /** Opens the row of the clients list on screen that shows this commercial name. */
    void openListed(String nombreComercial) {
        AdapterClientes adapter = (AdapterClientes) list(R.id.rvClientes).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (nombreComercial.equals(adapter.filteredClientes.get(i).nombreComercial)) {
                clickRow(R.id.rvClientes, i);
                waitFor("cliente");
                return;
            }
        }
        throw new AssertionError("no client " + nombreComercial);
    }

    /** The client's Pedidos tab, then + : a new order, which goes straight to the articles. */
    void startOrder(String nombreComercial) {
        openCliente(nombreComercial);
        ((ViewPager) view(R.id.vpPager)).setCurrentItem(2);
        StandIn.settle();
        click(R.id.fabNuevoPedido);
        StandIn.settle();
        waitFor("articulos");
    }

    void openArticulo(String referencia) {
        AdapterArticulos adapter = (AdapterArticulos) list(R.id.rvArticulos).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (referencia.equals(adapter.filteredArticulos.get(i).referencia)) {
                clickRow(R.id.rvArticulos, i);
                waitFor("articulo");
                return;
            }
        }
        throw new AssertionError("no article " + referencia);
    }

    /** Replaces the field's text as typing does (which also clears its error). */
    void type(int id, String value) {
        android.text.Editable text = ((EditText) view(id)).getText();
        text.replace(0, text.length(), value);
    }

    /** A potential client saved on the device and not sent, as Guardar leaves it. */
    AtemCliente unsentClient() {
        AtemCliente cliente = new AtemCliente();
        cliente.nombreComercial = "(Bar Nuevo)";
        cliente.potencialDireccion = "C/ Nueva 1";
        cliente.agente_id = 1;
        cliente.potencial = true;
        cliente.saveTemp(activity);
        return cliente;
    }

    /** Picks a drawer item, as a tap on it does, and waits for its screen. */
    Fragment drawer(int itemId, String tag) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        return waitFor(tag);
    }

    AppSingleton app() {
        return AppSingleton.getInstance(activity);
    }

    Fragment fragment() {
        return activity.getVisibleFragment();
    }

    String tag() {
        Fragment f = activity.getVisibleFragment();
        return f == null ? null : f.getTag();
    }

    /** Waits until the screen with this tag is shown and its progress overlay is gone. */
    Fragment waitFor(String tag) {
        StandIn.waitUntil(() -> tag.equals(tag()) && activity.progressRequesters.isEmpty());
        StandIn.settle();
        return fragment();
    }

    View view(int id) {
        View v = fragment().getView().findViewById(id);
        assertNotNull(v);
        return v;
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    RecyclerView list(int id) {
        RecyclerView rv = (RecyclerView) view(id);
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 10000);
        return rv;
    }

    /** The text of a row's view, the row laid out as the list shows it. */
    String rowText(int listId, int row, int viewId) {
        return ((TextView) list(listId).findViewHolderForAdapterPosition(row).itemView.findViewById(viewId)).getText().toString();
    }

    void clickRow(int listId, int row) {
        list(listId).findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    void click(int id) {
        view(id).performClick();
    }

    /** Whether a view on screen shows this text (a snackbar, a list row, a label). */
    boolean shows(String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Title and message of the dialog on screen. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        TextView title = d.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        TextView message = d.findViewById(android.R.id.message);
        return title.getText() + "|" + (message == null ? "" : message.getText());
    }
}
