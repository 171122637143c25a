package com.privivo.atem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTest {

    @Test
    public void opensWithUserAndPasswordFieldsAndItsButton() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.username));
        assertNotNull(login.findViewById(R.id.password));
        assertEquals("Entrar", ((android.widget.Button) login.findViewById(R.id.login_button)).getText().toString());
    }

    @Test
    public void rightPasswordOpensHomeWithTheAgent() {
        login(ANA, ANA_PASSWORD);
        assertEquals("Ana García", text(R.id.tvNombre));
        assertEquals("ana", app().getLastUsername());
    }
}
