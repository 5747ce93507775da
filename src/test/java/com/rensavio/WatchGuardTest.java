/*
 * Starts WatchGuard with stored credentials while the panel is unreachable, then makes the panel
 * reachable and checks that the service keeps logging in until it gets an answer. It then checks
 * that the answer fills StaticContext.User and Services and that the service stops itself.
 */
package com.rensavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.rensavio.Services.WatchGuard;

import org.junit.Test;

public class WatchGuardTest extends AppTest {
    @Test
    public void logsInAgainUntilThePanelAnswers() throws Exception {
        SharedPreferenceHelper.setLoggedIn(host.app, "alice", "alice-pass");
        HttpService.setApiUrl("://localhost:" + closedPort() + "/api/android");
        long started = System.currentTimeMillis();
        host.app.startService(new Intent(host.app, WatchGuard.class));
        // pump delivers the started service by calling its onStartCommand.
        host.pump();
        WatchGuard guard = host.service(WatchGuard.class);
        // Four seconds of failed attempts must leave User unset.
        Thread.sleep(4000);
        assertNull(StaticContext.User);

        HttpService.setApiUrl(host.panel.apiUrl());
        host.waitFor("the panel's reply", () -> StaticContext.User != null);
        // At least six seconds pass before a retry succeeds, so the attempts are spaced out rather
        // than immediate.
        assertTrue(System.currentTimeMillis() - started >= 6000);
        assertEquals("OK", StaticContext.User.getString("Status"));
        assertTrue(StaticContext.Services.has("Stunnel"));
        assertTrue(shadowOf(guard).isStoppedBySelf());
    }
}
