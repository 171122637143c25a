/*
 * Exercises the login screen under Robolectric against the local API process that StandIn runs,
 * using the inherited helpers login, app and text. Each attempt builds a fresh LoginActivity,
 * fills username and password, clicks the button, then runs the main looper with StandIn.settle or
 * StandIn.waitUntil so Volley's answers are delivered before asserting. Results are read from the
 * next started activity (Home opened or not), from the latest dialog compared as a title|message
 * string, and from the credentials the app singleton keeps. The offline and server-down tests only
 * work after a first online login has stored Ana's credentials on the device.
 */
package com.privivo.atem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends AppTest {

    @Test
    public void opensWithUserAndPasswordFieldsAndItsButton() {
        // setup() drives the activity through create, start and resume so its views exist; nothing
        // is clicked, so no request is sent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.username));
        assertNotNull(login.findViewById(R.id.password));
        assertEquals("Entrar", ((android.widget.Button) login.findViewById(R.id.login_button)).getText().toString());
    }

    @Test
    public void rightPasswordOpensHomeAndStoresTheUser() {
        login(ANA, ANA_PASSWORD);
        assertEquals("Ana García", text(R.id.tvNombre));
        assertEquals("ana", app().getLastUsername());
        // After a successful login the app keeps the username and the SHA-256 hash of the password
        // rather than the plain text; the offline tests below match later attempts against that
        // stored hash.
        assertEquals(Utils.getSHA256(ANA_PASSWORD), app().getLastPassword());
    }

    @Test
    public void emptyFieldsAreMarkedAndNothingIsSent() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        // settle runs 15 looper passes of about 40 ms each, long enough for a request to have
        // started, so the null checks below mean nothing happened rather than that it had not
        // happened yet.
        StandIn.settle();
        assertEquals("Valor requerido", ((EditText) login.findViewById(R.id.username)).getError().toString());
        assertEquals("Valor requerido", ((EditText) login.findViewById(R.id.password)).getError().toString());
        // No started activity proves Home was not opened, and no dialog proves no server answer
        // came back.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginActivity login = tryLogin(ANA, "mal");
        // The refusal arrives through Volley on the main looper at an unknown moment, so the test
        // polls for up to 10 s instead of relying on one settle.
        StandIn.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Acceso denegado|Credenciales incorrectas", dialogText());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkTheStoredCredentialsLetTheUserIn() throws Exception {
        // This first online login stores Ana's credentials, which the offline path needs.
        login(ANA, ANA_PASSWORD);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sees no connection, so the next attempts take the offline
        // path and never reach the server.
        shadowOf(cm).setActiveNetworkInfo(null);

        // A wrong password offline fails the comparison with the stored hash: Home stays closed
        // and the dialog explains both the missing network and the mismatch.
        LoginActivity other = tryLogin(ANA, "otra");
        assertNull(shadowOf(other).getNextStartedActivity());
        assertEquals("Acceso denegado|No hay conexión a Internet\n\nSe ha tratado iniciar sin conexión pero las credenciales no coinciden con las almacenadas en el dispositivo.", dialogText());

        // The right password matches the stored hash, so Home opens and the user is known to the
        // singleton even though no network is available.
        LoginActivity offline = tryLogin(ANA, ANA_PASSWORD);
        assertNotNull(shadowOf(offline).getNextStartedActivity());
        assertEquals("Ana", AppSingleton.getInstance(offline).usuario.nombre);
    }

    @Test
    public void whenTheServerIsDownTheStoredCredentialsLetTheUserIn() throws Exception {
        login(ANA, ANA_PASSWORD);
        // Killing the API process makes requests fail with no answer, a different case from a
        // refusal or from having no network.
        StandIn.stop();
        LoginActivity login = tryLogin(ANA, ANA_PASSWORD);
        // peekNextStartedActivity leaves the intent in place, so polling does not consume it; Home
        // opening for Ana shows stored credentials cover a server that does not answer.
        StandIn.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

        // Luis never logged in on this device, so nothing is stored for him and the dialog reports
        // the unresponsive server instead.
        LoginActivity other = tryLogin(LUIS, LUIS_PASSWORD);
        StandIn.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("El servidor no responde|Inténtelo un poco más tarde.", dialogText());
    }

    @Test
    public void aStartRightAfterTheLastCloseLogsInAgain() {
        login(ANA, ANA_PASSWORD);
        // Pausing and stopping Home records the moment of the last use, which makes the next start
        // count as a recent close.
        main.pause().stop();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Nothing is clicked: the new LoginActivity logs in by itself, with the last username
        // filled in, and opens Home.
        StandIn.waitUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals("ana", ((EditText) again.findViewById(R.id.username)).getText().toString());
    }

    /**
     * A fresh activity per call gives each attempt its own started-activity queue, so earlier
     * attempts cannot satisfy later assertions.
     */
    private LoginActivity tryLogin(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // Only settle here, because some callers expect no result at all; callers that need an
        // answer poll afterwards.
        StandIn.settle();
        return login;
    }
}
