package com.rensavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.rensavio.Activities.MainActivity;
import com.rensavio.Activities.PerAppActivity;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTest {
    /**
     * Renders each adapter position through getView, so it collects the labels the user sees
     * (country names) rather than the items (country codes), which getSelectedItem returns; an
     * adapter whose views are not TextViews would throw ClassCastException here.
     */
    private static List<String> shown(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++)
            items.add(((TextView) spinner.getAdapter().getView(i, null, spinner)).getText().toString());
        return items;
    }

    @Test
    public void spinnersFollowTheChosenServiceAndCountry() {
        // Both preferences are set before the screen starts, so it restores them when it fills the
        // spinners on creation.
        SharedPreferenceHelper.setSelectedService(host.app, "Stunnel");
        SharedPreferenceHelper.setLastCountry(host.app, "NL");
        MainActivity main = startLoggedIn();
        Spinner services = main.findViewById(R.id.spnServices);
        Spinner countries = main.findViewById(R.id.spnCountries);
        Spinner servers = main.findViewById(R.id.spnServers);
        assertEquals(List.of("OpenVPN", "Cisco", "IKEv2", "Stunnel", "VPNLike Plus"), shown(services));
        assertEquals("Stunnel", services.getSelectedItem());
        // With Stunnel restored, the country and server lists hold only what the panel data lists
        // under Stunnel.
        assertEquals(List.of("United Kingdom"), shown(countries));
        assertEquals(List.of("London Stunnel"), shown(servers));

        // Switching service refills the countries; the remembered country is selected again
        // because OpenVPN offers it too.
        choose(main, R.id.spnServices, "OpenVPN");
        assertEquals(List.of("Germany", "Netherlands"), shown(countries));
        assertEquals("NL", countries.getSelectedItem());
        assertEquals(List.of("Amsterdam 1"), shown(servers));
        // choose is given the country code, not the shown name.
        choose(main, R.id.spnCountries, "DE");
        assertEquals(List.of("Frankfurt 1"), shown(servers));
    }

    @Test
    public void countryWithoutServersLeavesTheServerListEmpty() throws Exception {
        // The panel builds each reply from its live data, so an empty server list for a new
        // country shows up in this login's reply; it must happen before startLoggedIn.
        host.panel.data.getJSONObject("Services").getJSONObject("OpenVPN").put("FR", new JSONArray());
        MainActivity main = startLoggedIn();
        choose(main, R.id.spnServices, "OpenVPN");
        choose(main, R.id.spnCountries, "FR");
        // An empty server array must give an empty spinner rather than a leftover or a crash.
        assertEquals(List.of(), shown(main.findViewById(R.id.spnServers)));
    }

    @Test
    public void expiryDateAndDaysLeftAreShown() {
        MainActivity main = startLoggedIn();
        assertEquals("2099-12-31", text(main, R.id.txtExpire));
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Counted the same way the panel counts days left, so both sides agree on the same day.
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2099, 12, 31));
        assertEquals("روز های باقی مانده : " + days, ((TextView) nav.getHeaderView(0).findViewById(R.id.txtRemainingDays)).getText().toString());
    }

    @Test
    public void forcedUpdateCannotBeSkipped() throws Exception {
        // Settings are edited before start so the login reply carries the update demand.
        settings().put("AppVersion", "109").put("ForceUpdate", "true");
        MainActivity main = startLoggedIn();
        assertEquals("Please update your application to the latest version", AndroidHost.dialogMessage());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Back must not dismiss a forced update; the dialog stays up until its button is used.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertOpensUrl("https://www.example/app.apk");
        // After sending the user to the download, the main screen finishes itself.
        assertTrue(main.isFinishing());
    }

    @Test
    public void panelMessageShowsOncePerVersion() throws Exception {
        // The message is tied to MessageVersion 3; after it has been shown once, a later start
        // with the same version shows nothing.
        settings().put("ShowMessage", "true").put("MessageVersion", "3");
        startLoggedIn();
        assertEquals("Welcome to the new servers", AndroidHost.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertOpensUrl("https://www.example/message");

        // Clears the latest dialog, so dialogMessage returns null unless the second start opens a
        // new one.
        ShadowDialog.reset();
        startLoggedIn();
        assertNull(AndroidHost.dialogMessage());
    }

    @Test
    public void drawerOpensLinksPerAppScreenAndLogsOut() {
        MainActivity main = startLoggedIn();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // items and urls are parallel arrays: entry i of one pairs with entry i of the other.
        int[] items = {R.id.nav_homepage, R.id.nav_news, R.id.nav_support_request, R.id.nav_support_ticket, R.id.nav_telegram_bot, R.id.nav_telegram_channel};
        String[] urls = {"https://www.example/", "https://www.example/news", "https://support.example/request", "https://support.example/ticket", "https://t.example/vpn_bot", "https://t.example/vpn_channel"};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertOpensUrl(urls[i]);
        }
        nav.getMenu().performIdentifierAction(R.id.nav_per_app_settings, 0);
        // started only takes the intent off the queue without opening the screen, so the main
        // screen stays current for the logout below.
        assertEquals(PerAppActivity.class.getName(), host.started().getComponent().getClassName());

        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Logout returns to the splash screen and clears the stored login.
        assertTrue(host.follow() instanceof SplashScreen);
        assertFalse(SharedPreferenceHelper.isLoggedIn(host.app));
    }
}
