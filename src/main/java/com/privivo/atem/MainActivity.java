/*
 * Hosts the app shell: a toolbar, a side drawer and a content container whose fragment is swapped
 * and identified by a string tag. Screens call back through MainActivityInterface to open other
 * screens, set the title, toggle the search and connection icons, hold the progress overlay, queue
 * messages and report errors. Drawer picks and openMainFragment replace the content without back
 * stack, while openFragment pushes onto it. onBackPressed then uses the visible fragment's tag to
 * go to "inicio", pop the stack or exit. Shared state such as cliente, pedido, mensaje and
 * connection lives in AppSingleton.
 */
package com.privivo.atem;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, MainActivityInterface{

    /**
     * Obtained once in onCreate from AppSingleton.getInstance; this class reads and writes its
     * cliente, pedido, mensaje, usuario and connection fields.
     */
    AppSingleton app;
    Toolbar toolbar;
    NavigationView nav;
    FrameLayout lyProgress;
    /**
     * Names of callers currently holding the progress overlay open; the overlay is hidden only
     * when this list becomes empty.
     */
    ArrayList<String> progressRequesters = new ArrayList<String>();
    SearchView searchView;
    /**
     * Bound in onOptionsItemSelected to the visible fragment's adapter filter; while null, typed
     * search text is ignored.
     */
    Consumer<String> filterFunc;
    /**
     * Paired with filterFunc and read only on query submit, to report how many items remain after
     * filtering.
     */
    Supplier<Integer> filterCountFunc;
    /**
     * Assigned in onCreateOptionsMenu, so showIconConnection, showIconSearch and
     * setConnectionError must not run before the menu exists.
     */
    MenuItem itemSearch, itemConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires the toolbar to the drawer and makes this activity the drawer item listener. The
        // first screen is not opened here: openFragment reads searchView, which exists only after
        // onCreateOptionsMenu.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Aligns the toolbar's drawer icon with the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        lyProgress = findViewById(R.id.progress_overlay);

        app = AppSingleton.getInstance(this);

        // Get a reference to NavigationView
        nav = findViewById(R.id.nav_view);
    }

    @Override
    public void onBackPressed() {
        // Back order: an open drawer is closed first. Otherwise top-level list screens replace
        // themselves with "inicio" without back stack, "inicio" ends the app, and every other tag
        // falls to the default back-stack pop. "articulos" returns home only when app.cliente is
        // null; with a cliente set, it pops like a detail screen.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) { // Cerrar drawer
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Fragment fragment = getVisibleFragment();
            // Listas regresan al inicio
            if(
                    (fragment != null && fragment.getTag() == "articulos" && app.cliente == null)
                    || fragment != null && fragment.getTag() == "clientes"
                    || fragment != null && fragment.getTag() == "informes"
                    || fragment != null && fragment.getTag() == "pedidos"
                    || fragment != null && fragment.getTag() == "tarifas"
                    || fragment != null && fragment.getTag() == "recibos"
                    || fragment != null && fragment.getTag() == "acerca"
            ) {
                InicioFragment f = new InicioFragment();
                getSupportFragmentManager().beginTransaction().replace(
                        R.id.content_main, f, "inicio").commit();
            // Regresar al inicio
            } else if (fragment != null && fragment.getTag() == "inicio") {
                // Last use is saved here because the process is killed right after, so later
                // lifecycle callbacks such as onStop cannot be relied on.
                app.setLastUse();
                moveTaskToBack(true);
                // The task is first sent to the background, then this process is terminated,
                // followed by System.exit.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            } else {
                super.onBackPressed();
            }
        }

    }

    /**
     * Inflates the toolbar menu, hides the connection icon and hooks the search view to
     * filterFunc. It then opens "inicio", which must come after searchView is assigned because
     * openFragment collapses the search through it. Each call of this method pushes another start
     * screen onto the back stack.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // icon de conexion
        itemConnection = menu.findItem(R.id.action_connection);
        // Stays hidden until setConnectionError or a screen calls showIconConnection(true).
        itemConnection.setVisible(false);
        itemConnection.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                // Opens the connection screen on the back stack, so Back returns to the current
                // screen.
                openFragment("conexion");
                return true;
            }
        });

        // icon de filtro
        itemSearch = menu.findItem(R.id.action_search);
        // get filter text view
        searchView = (SearchView) itemSearch.getActionView();
        // listen to text updates
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit filters like a text change and also toasts the count. For example, if 12
                // items remain after filtering, the toast reads "12 resultados".
                if(filterFunc != null) {
                    filterFunc.accept(query);
                    Toast.makeText(getApplicationContext(), Integer.toString(filterCountFunc.get()) + " resultados", Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // filterFunc es definida por el fragmento actual
                if(filterFunc != null)
                    filterFunc.accept(newText);
                return true;
            }
        };

        searchView.setOnQueryTextListener(queryTextListener);

        // icono iniciar
        openFragment("inicio");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle toolbar menu opened
        // Get id of selected menu item
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_connection) {
            // Marked consumed with no action here; the click listener set in onCreateOptionsMenu
            // opens the connection screen.
            return true;
        } else if (id == R.id.action_search) {
            // Cleared first so an adapter from a previously visible screen is never filtered.
            filterFunc = null;
            filterCountFunc = null;
            // Se asigna función de filtrado dependiendo del fragmento abierto
            Fragment fragment = getVisibleFragment();
            if(fragment != null && fragment.getTag() == "articulos") {
                ArticulosFragment f = (ArticulosFragment) fragment;
                filterFunc = f.adapter::filter;
                filterCountFunc = f.adapter::getItemCount;
            } else if(fragment != null && fragment.getTag() == "clientes") {
                ClientesFragment f = (ClientesFragment) fragment;
                filterFunc = f.adapter::filter;
                filterCountFunc = f.adapter::getItemCount;
            } else if(fragment != null && fragment.getTag() == "recibos") {
                RecibosFragment f = (RecibosFragment) fragment;
                filterFunc = f.adapter::filter;
                filterCountFunc = f.adapter::getItemCount;
            }
            // Returns false so the item click is not consumed here.
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the visible fragment in main fragment container
     */
    public Fragment getVisibleFragment(){
        // Scans the manager's fragments in order and returns the first visible one, or null when
        // none is visible or the list is null. The tag checks in onBackPressed and
        // onOptionsItemSelected depend on this result.
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if(fragments!=null){
            for(Fragment fragment : fragments){
                if(fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        app.clear(); // clears shared variables

        // close search filter
        if(searchView.isIconified() == false) {
            // Collapsing stops the previous screen's query, whose filter is bound to the old
            // adapter, from staying visible on the new screen.
            toolbar.collapseActionView();
        }

        if (id == R.id.nav_clientes) {
            ClientesFragment f = new ClientesFragment();
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.content_main, f, "clientes").commit();

        } else if (id == R.id.nav_articulos) {
            // Besides app.clear(), the article list from the drawer also resets app.pedido.
            app.pedido = null;
            ArticulosFragment f = new ArticulosFragment();
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.content_main, f, "articulos").commit();

        } else if (id == R.id.nav_pedidos) {
            PedidosFragment f = new PedidosFragment();
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.content_main, f, "pedidos").commit();

        } else if (id == R.id.nav_informes) {
            InformesFragment f = new InformesFragment();
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.content_main, f, "informes").commit();

        } else if (id == R.id.nav_tarifas) {
            TarifasFragment f = new TarifasFragment();
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.content_main, f, "tarifas").commit();

        } else if (id == R.id.nav_recibos) {
            RecibosFragment f = new RecibosFragment();
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.content_main, f, "recibos").commit();

        } else if (id == R.id.nav_acerca) {
            AcercaFragment f = new AcercaFragment();
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.content_main, f, "acerca").commit();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Abre fragmento
     *
     * Todos los fragmento que no son tabs son abiertos con el metodo openFragment()
     * que agrega los fragmentos a la pila y así pueden regresar atras siguiendo el flujo
     */
    @Override
    public void openFragment(String transicion) {
        // close search filter
        if(searchView.isIconified() == false) {
            toolbar.collapseActionView();
        }

        // Transition names double as fragment tags, which onBackPressed and onOptionsItemSelected
        // compare against; an unknown name opens nothing. Every branch pushes onto the back stack,
        // so clientes, then cliente, then Back returns to clientes.
        if(transicion == "inicio") {
            InicioFragment f = new InicioFragment();
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, f, transicion).commit();
        } else if(transicion == "cliente") {
            ClienteFragment f = new ClienteFragment();
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, f, transicion).commit();
        } else if(transicion == "clientes") {
            ClientesFragment f = new ClientesFragment();
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, f, transicion).commit();
        } else if(transicion == "clienteNuevo") {
            ClienteNuevoFragment f = new ClienteNuevoFragment();
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, f, transicion).commit();
        } else if(transicion == "informe") {
            InformeFragment f = new InformeFragment();
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, f, transicion).commit();
        } else if(transicion == "articulos") {
            ArticulosFragment f = new ArticulosFragment();
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, f, transicion).commit();
        } else if(transicion == "articulo") {
            ArticuloFragment f = new ArticuloFragment();
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, f, transicion).commit();
        } else if(transicion == "tarifas") {
            TarifasFragment f = new TarifasFragment();
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, f, transicion).commit();
        } else if(transicion == "tarifa") {
            TarifaFragment f = new TarifaFragment();
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, f, transicion).commit();
        } else if(transicion == "recibos") {
            RecibosFragment f = new RecibosFragment();
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, f, transicion).commit();
        } else if(transicion == "pedido") {
            PedidoFragment f = new PedidoFragment();
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, f, transicion).commit();
        } else if(transicion == "informes") {
            InformesFragment f = new InformesFragment();
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, f, transicion).commit();
        } else if(transicion == "pedidos") {
            PedidosFragment f = new PedidosFragment();
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, f, transicion).commit();
        } else if(transicion == "conexion") {
            ConexionFragment f = new ConexionFragment();
            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.content_main, f, transicion).commit();
        }
    }

    /**
     * Abre los fragmento más importantes de la esturctura de la app.
     *
     * Todos los fragmento que no son tabs son abiertos sin pila. Para evitar complicaciones entre los tabs.
     */
    @Override
    public void openMainFragment(String transicion) {

        // Also checks the matching drawer item so the highlight follows the screen. Like drawer
        // picks it uses no back stack, but unlike onNavigationItemSelected it neither clears app
        // state nor collapses the search. Unknown names are ignored.
        if(transicion == "clientes") {
            nav.setCheckedItem(R.id.nav_clientes);
            ClientesFragment f = new ClientesFragment();
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.content_main, f, transicion).commit();

        } else if(transicion == "articulos") {
            nav.setCheckedItem(R.id.nav_articulos);
            ArticulosFragment f = new ArticulosFragment();
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.content_main, f, transicion).commit();

        } else if(transicion == "informes") {
            nav.setCheckedItem(R.id.nav_informes);
            InformesFragment f = new InformesFragment();
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.content_main, f, transicion).commit();

        } else if(transicion == "pedidos") {
            nav.setCheckedItem(R.id.nav_pedidos);
            PedidosFragment f = new PedidosFragment();
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.content_main, f, transicion).commit();

        } else if(transicion == "tarifas") {
            nav.setCheckedItem(R.id.nav_tarifas);
            TarifasFragment f = new TarifasFragment();
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.content_main, f, transicion).commit();

        } else if(transicion == "recibos") {
            nav.setCheckedItem(R.id.nav_recibos);
            RecibosFragment f = new RecibosFragment();
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.content_main, f, transicion).commit();
        }
    }

    @Override
    public void openMaps(String addressText) {
        // The address is URL-encoded into a geo query with 0,0 coordinates, so the map app
        // searches by text; "Calle 1" becomes geo:0,0?q=Calle%201.
        String strUri = String.format(Locale.getDefault(), "geo:0,0?q=%s", Uri.encode(addressText));
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(strUri));
        startActivity(intent);
    }

    @Override
    public void openPhone(String phone) {
        // ACTION_DIAL opens the dialer with the number filled in without placing the call; the
        // number is appended without encoding.
        Uri number = Uri.parse("tel:"+phone);
        Intent intent = new Intent(Intent.ACTION_DIAL, number);
        startActivity(intent);
    }

    @Override
    public void setActivityTitle(String titulo) {
        // Sets the activity title, which the support action bar shows on the toolbar.
        setTitle(titulo);
    }

    @Override
    public void showIconConnection(boolean show) {
        // Uses the menu item from onCreateOptionsMenu; calling before the menu exists finds it
        // null.
        itemConnection.setVisible(show);
    }

    @Override
    public void showIconSearch(boolean show) {
        itemSearch.setVisible(show);
    }

    /**
     * Muestra/oculta la imagen gris de progress
     * @param show: si muestra o no el progress gris
     * @param requester: quién hizo la petición
     */
    @Override
    public void showProgress(boolean show, String requester) {
        // Counts holders by name, each added at most once. A shows, B shows, A hides: the overlay
        // stays. Then B hides: the list is empty and the overlay goes. Repeated show calls from
        // one requester need a single hide, and a hide from an unknown name only hides when the
        // list is already empty.
        int requesterIndex = progressRequesters.indexOf(requester);

        if(show) {
            if(requesterIndex == -1) {
                // Agregar requester
                progressRequesters.add(requester);
            }
            lyProgress.setVisibility(View.VISIBLE);
        } else {
            // Eliminar requester existente
            if(requesterIndex != -1) {
                progressRequesters.remove(requesterIndex);
            }
            // Si ya no hay requesters, entonces ocultar icono
            if(progressRequesters.size() == 0) {
                lyProgress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setMessage(String mensaje) {
        // Kept in the singleton so it outlives a screen change until showMessage; a second call
        // before showMessage overwrites the first.
        app.mensaje = mensaje;
    }

    @Override
    public void showMessage() {
        // With no pending message nothing is shown; otherwise it is shown once and then cleared.
        if(app.mensaje == null) {
            return;
        }
        Toast.makeText(getApplicationContext(), app.mensaje, Toast.LENGTH_SHORT).show();
        app.mensaje = null;
    }

    @Override
    public void showKeyboard(boolean show, View view) {
        // Showing targets the given view; hiding ignores it and uses the current focus, doing
        // nothing when no view has focus.
        if(show) {
            InputMethodManager input = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            input.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            View v = getCurrentFocus();
            if (v != null) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     *
     * @param title: texto del error
     * @param message: mensaje detallado del error
     * @param errorType: 0=toast, 1=snackbar, 2=dialog
     */
    @Override
    public void showError(final String title, final String message, int errorType) {
        // Any errorType other than 0, 1 or 2 shows nothing.
        if (errorType == 0) {
            // Toast
            Toast tError = Toast.makeText(getApplicationContext(), title, Toast.LENGTH_LONG);
            tError.show();
        } else if (errorType == 1) {
            // Snackbar
            Snackbar sErrorLong = Snackbar
                    .make(findViewById(R.id.coordinatorLayout), title, Snackbar.LENGTH_LONG)
                    .setAction("VER", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // "VER" reopens the same error as a dialog, so the full message hidden
                            // by the snackbar can be read.
                            showError(title, message, 2);
                        }
                    });
            // Colors the snackbar background with the error color through Context.getColor.
            sErrorLong.getView().setBackgroundColor(getColor(R.color.error));
            sErrorLong.show();
        } else if (errorType == 2) {
            // Dialog
            AlertDialog d = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("CERRAR", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }).setNegativeButton("ENVIAR", new DialogInterface.OnClickListener() {
                        // "ENVIAR" passes the dialog's title and message to sendErrorEmail, then
                        // closes the dialog.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Se envía email con el detalle que se mostraba en el dialog
                            sendErrorEmail(title, message);
                            dialog.cancel();
                        }
                    })
                    .setIcon(R.drawable.ic_error_black)
                    .show();
        }
    }

    /***
     * Abrir email client para enviar reporte de error
     * @param subject: Título del email
     * @param messageText: Cuerpo del email
     */
    public void sendErrorEmail(String subject, String messageText){
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to mail handlers; the recipient comes from
        // the support_email string resource.
        intent.setType("message/rfc822");
        String[] emails = { getString(R.string.support_email) };
        intent.putExtra(Intent.EXTRA_EMAIL, emails);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, messageText);

        try {
            startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            // When no app can handle the intent, a toast is shown instead of letting the exception
            // propagate.
            Toast.makeText(this, "No hay ningún cliente de correo.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setConnectionError(VolleyError error, String urlFull) {
        // Shown first for every call; the null and 400 branches hide it again, and a response with
        // any other status code leaves it visible without recording anything. Non-null errors read
        // app.usuario.id, so a usuario must be set. NoConnectionError and TimeoutError are tested
        // before networkResponse is read.
        showIconConnection(true); // always show icon connection when error
        if(error == null) {
            // limpiar último error
            app.connection.clear();
            showIconConnection(false);
        } else if (error instanceof com.android.volley.NoConnectionError) {
            app.connection.status = 1;
            app.connection.lastError = new AtemError(app.usuario.id, "No hay conexión a internet", null);
            // Lack of connection gets a plain toast with no details; the other branches use a
            // snackbar whose dialog shows the URL.
            showError("No hay conexión a Internet", null, 0);
        } else if (error instanceof TimeoutError) {
            app.connection.status = 3;
            app.connection.lastError = new AtemError(app.usuario.id, "Server timeout", urlFull);
            showError("Server timeout", "El servidor no está disponible. Inténtelo de nuevo más tarde\n\nDetalles:\n"+urlFull, 1);
        } else if(error.networkResponse == null) {
            // This branch and the 400 branch record lastError but leave connection.status
            // unchanged.
            app.connection.lastError = new AtemError(app.usuario.id, "Server error", urlFull);
            showError("Server error", "Datos incorrectos, no se puede crear el request. Inténtelo de nuevo más tarde\n\nDetalles:\n"+urlFull+"\n"+error.getMessage(), 1);
        } else if(error.networkResponse.statusCode == 500) {
            app.connection.status = 4;
            app.connection.lastError = new AtemError(app.usuario.id, "Server error", urlFull);
            showError("Server error", "El servidor ha sufrido un error 500. Inténtelo de nuevo más tarde\n\nDetalles:\n"+urlFull, 1);
        } else if(error.networkResponse.statusCode == 400) {
            app.connection.lastError = new AtemError(app.usuario.id, "Bad request", urlFull);
            showError("Bad data", "El servidor ha respondido 'error 400: Datos incorrectos'\n\nDetalles:\n"+urlFull, 1);
            showIconConnection(false); // oculta el icon su no hay conexión porque esto no lo es
        } else if(error.networkResponse.statusCode == 401) {
            app.connection.status = 2;
            app.connection.lastError = new AtemError(app.usuario.id, "No autorizado", urlFull);
            showError("No autorizado, credenciales incorrectas", "Cierre la aplicación y vuelva abrirla pra reestablecer la conexión.\n\nDetalles:\n"+urlFull, 1);
        }
    }

    /**
     * Cuando minimiza el programa, entonces guarda el registro de última vez que se usó
     */
    @Override
    public void onStop() {
        super.onStop();

        // Records last use on every stop, covering exits that do not go through the Back path in
        // onBackPressed.
        app.setLastUse();
    }
}
