/*
 * Drives the login screen against the host's server: each test fills the form with fillIn, clicks
 * the login button, and waits with the inherited waitFor for an outcome before checking which
 * screen follows and what the preferences hold.
 */
package com.qualetra.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import com.qualetra.cloud.ui.LoginActivity;
import com.qualetra.cloud.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends HostTest {

    private LoginActivity fillIn(String user, String password) {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.etServerHost)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.etServerPort)).setText(String.valueOf(host.server.port()));
        ((EditText) login.findViewById(R.id.etUsername)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        return login;
    }

    @Test
    public void signInOpensMainAndKeepsTheSession() {
        LoginActivity login = fillIn("alice", "alice123");
        login.findViewById(R.id.btnLogin).performClick();
        // Waits until the login screen is finishing, the sign of a successful hand-off, before
        // asking which activity it started.
        waitFor("main screen", () -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertNotNull(prefs().getToken());
        assertEquals("alice", prefs().getUsername());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndEmptyFieldIsRefused() {
        LoginActivity login = fillIn("alice", "wrong");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor("failure toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("登录失败: 用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getToken());

        ((EditText) login.findViewById(R.id.etPassword)).setText("");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());
    }
}
