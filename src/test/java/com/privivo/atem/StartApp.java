package com.privivo.atem;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (README): LoginActivity launched as the launcher does, under Robolectric, with
 * the user and password given as -Datem.user and -Datem.password; it prints the home screen's
 * title and figures and writes a picture of it to target/atem-home.png. Not part of the tests.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(System.getProperty("atem.user", ANA));
        ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("atem.password", ANA_PASSWORD));
        login.findViewById(R.id.login_button).performClick();
        StandIn.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
        if (shadowOf(login).peekNextStartedActivity() == null) {
            System.out.println("Login refused: " + dialogText());
            return;
        }
        enter(shadowOf(login).getNextStartedActivity());
        // First use, as a person does it: the full sync of the Acerca screen, then back home.
        drawer(R.id.nav_acerca, "acerca");
        click(R.id.btnSincronizar);
        StandIn.waitUntil(() -> "Sincronización completada.".equals(text(R.id.tvSincronizar)));
        activity.onBackPressed();
        waitFor("inicio");

        System.out.println("Title: " + activity.getTitle());
        System.out.println("Agent: " + text(R.id.tvNombre));
        System.out.println("Orders this month: " + text(R.id.tvPedidosMes) + " (" + text(R.id.tvTotalMes) + "), this year: "
                + text(R.id.tvPedidosAño) + " (" + text(R.id.tvTotalAño) + ")");
        System.out.println("Reports this month: " + text(R.id.tvInformesMes) + ", this year: " + text(R.id.tvInformesAño));

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("atem.basedir", "."), "target/atem-home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
