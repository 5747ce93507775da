/*
 * Checks where a launch ends for stored credentials that are good, absent, wrong, locked or
 * expired, and how the login form handles empty fields, good and expired accounts, malformed
 * replies and an unreachable panel. The panel's address is switched through HttpService.setApiUrl;
 * each test sets it back before the next launch, because the splash screen uses it too. Extra
 * handlers added to the panel's server play the malformed replies.
 */
package com.rensavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.rensavio.Activities.LoginActivity;
import com.rensavio.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import panel.PanelServer;

public class StartAndLoginTest extends AppTest {
    /**
     * Stores the credentials as a successful login would, starts the app from its launcher intent
     * and opens whatever screen it starts next.
     */
    private Activity startWith(String username, String password) {
        SharedPreferenceHelper.setLoggedIn(host.app, username, password);
        host.launch();
        return host.follow();
    }

    private static void clickButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    @Test
    public void goodCredentialsOpenMainScreen() {
        assertTrue(startWith("alice", "alice-pass") instanceof MainActivity);
    }

    @Test
    public void noneWrongOrLockedOpenLogin() {
        // Nothing is stored yet, so the first launch falls through to the login screen.
        host.launch();
        assertTrue(host.follow() instanceof LoginActivity);
        assertTrue(startWith("alice", "not-her-password") instanceof LoginActivity);
        // A locked account is refused even though its password is right.
        assertTrue(startWith("carol", "carol-pass") instanceof LoginActivity);
    }

    @Test
    public void expiredAccountOffersRechargeThenLogin() {
        SharedPreferenceHelper.setLoggedIn(host.app, "bob", "bob-pass");
        host.launch();
        waitForDialog("Your account has expired!");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertOpensUrl("https://shop.example/buy");
        assertTrue(host.follow() instanceof LoginActivity);
    }

    @Test
    public void unreachablePanelOffersRetryAndBadReplyIsReported() throws Exception {
        // closedPort gives a port with nothing listening, so the request fails to connect.
        HttpService.setApiUrl("://localhost:" + closedPort() + "/api/android");
        host.launch();
        waitForDialog("Unable to connect to the server");
        // The panel is reachable again before Retry; with nothing stored, the retry ends on the
        // login screen.
        HttpService.setApiUrl(host.panel.apiUrl());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.follow() instanceof LoginActivity);

        host.panel.server.createContext("/broken", exchange -> {
            try {
                // The reply is encrypted the way the app reads it, so decryption succeeds and only
                // the JSON parse fails.
                PanelServer.reply(exchange, 200, PanelServer.encrypt("<html>maintenance</html>"));
            } catch (Exception e) {
                // The handler may throw only IOException, so the checked exception from encrypt is
                // wrapped.
                throw new java.io.IOException(e);
            }
        });
        HttpService.setApiUrl(host.panel.apiUrl().replace(PanelServer.API_PATH, "/broken"));
        host.launch();
        waitForDialog("Unable to parse server data!");
    }

    private LoginActivity login(String username, String password) {
        return login(username, password, host.panel.apiUrl());
    }

    // the login screen sends the credentials to the panel at apiUrl
    private LoginActivity login(String username, String password, String apiUrl) {
        host.launch();
        LoginActivity login = (LoginActivity) host.follow();
        // Set only after the login screen is open, so the splash check uses the working panel and
        // only the login request goes to apiUrl.
        HttpService.setApiUrl(apiUrl);
        ((EditText) login.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        // The login screen's submit button carries the id btnDisconnect.
        click(login, R.id.btnDisconnect);
        return login;
    }

    @Test
    public void emptyFieldIsRefusedWithoutRequest() {
        login("alice", "");
        assertEquals("Please enter your username/password", AndroidHost.dialogMessage());
        // An empty field must be refused before any request, so no screen starts and nothing is
        // stored.
        assertFalse(host.anyActivityStarted());
        assertNull(SharedPreferenceHelper.getSharedPreferenceString(host.app, "USERNAME", null));
    }

    @Test
    public void goodLoginStoresCredentialsAndOpensMain() {
        login("alice", "alice-pass");
        assertTrue(host.follow() instanceof MainActivity);
        assertEquals("alice", SharedPreferenceHelper.getSharedPreferenceString(host.app, "USERNAME", null));
        assertEquals("alice-pass", SharedPreferenceHelper.getSharedPreferenceString(host.app, "PASSWORD", null));
    }

    @Test
    public void wrongOrExpiredLoginOffersTheShop() {
        login("bob", "bob-pass");
        // The panel marks this account Expired, and the dialog's Persian text is matched in place
        // of the English messages used elsewhere.
        host.waitFor("the shop dialog", () -> AndroidHost.dialogMessage() != null && AndroidHost.dialogMessage().contains("اشتباه"));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertOpensUrl("https://shop.example/buy");
        // A refused login stores nothing.
        assertNull(SharedPreferenceHelper.getSharedPreferenceString(host.app, "USERNAME", null));
    }

    @Test
    public void badRepliesAndNoPanelAreReported() throws Exception {
        host.panel.server.createContext("/nouser", exchange -> {
            try {
                // A Status with no User object is taken as a failed login.
                PanelServer.reply(exchange, 200, PanelServer.encrypt("{\"Status\":\"OK\"}"));
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
        });
        login("alice", "alice-pass", host.panel.apiUrl().replace(PanelServer.API_PATH, "/nouser"));
        waitForDialog("Invalid Username/Password");

        // Each login launches the app again, so the working address is restored first for the
        // splash screen's check.
        HttpService.setApiUrl(host.panel.apiUrl());
        // No handler is registered at this path, so the server answers with a 404.
        login("alice", "alice-pass", host.panel.apiUrl().replace(PanelServer.API_PATH, "/missing"));
        waitForDialog("Invalid server response");

        HttpService.setApiUrl(host.panel.apiUrl());
        login("alice", "alice-pass", "://localhost:" + closedPort() + "/api/android");
        waitForDialog("Unable to connect to the server");
    }

    @Test
    public void buyAndForgotPasswordLinksOpenTheShop() {
        host.launch();
        LoginActivity login = (LoginActivity) host.follow();
        click(login, R.id.txtBuyAccount);
        assertOpensUrl("https://shop.example/buy");
        click(login, R.id.txtForgetPassword);
        assertOpensUrl("https://shop.example/password");
    }
}
