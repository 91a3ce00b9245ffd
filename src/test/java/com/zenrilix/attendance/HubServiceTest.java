/*
 * Robolectric tests of HubService's static entry points, using the app's "hub" preferences. One
 * test checks that start picks another port when a socket holds the saved one, answers with that
 * port as JSON, saves it with the on flag and starts the service. The other builds the service
 * with the on flag already set and checks that its start command brings the Hub back on the saved
 * port, in the foreground, with a wake lock held until destroy.
 */
package com.zenrilix.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HubServiceTest {
  final Application app = RuntimeEnvironment.getApplication();
  final SharedPreferences prefs = app.getSharedPreferences("hub", 0);

  /**
   * HubService keeps hub and wakeLock in static fields that outlive a test, so each test stops the
   * hub and clears both before the next one runs.
   */
  @After public void reset() {
    if (HubService.hub != null) HubService.hub.stop();
    HubService.hub = null;
    HubService.wakeLock = null;
  }

  @Test public void startFallsBackToAFreePortWhenTheSavedOneIsTaken() throws Exception {
    // The socket stays open for the whole block, so the saved port is still taken when start tries
    // it.
    try (ServerSocket taken = new ServerSocket(0)) {
      prefs.edit().putInt("port", taken.getLocalPort()).apply();
      String answer = HubService.start(app);
      int port = HubService.hub.port();
      assertNotEquals(taken.getLocalPort(), port);
      assertEquals("{\"ok\":true,\"port\":" + port + "}", answer);
      assertEquals(port, prefs.getInt("port", 0));
      assertTrue(prefs.getBoolean("on", false));
      assertEquals(HubService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
  }

  @Test public void onStartCommandBringsTheHubBackAndHoldsTheWakeLockUntilDestroyed() throws Exception {
    int saved;
    // Binding port 0 and closing at once gives a port the OS just handed out that is now free, so
    // the service can bind it again.
    try (ServerSocket free = new ServerSocket(0)) { saved = free.getLocalPort(); }
    prefs.edit().putInt("port", saved).putBoolean("on", true).apply();
    ServiceController<HubService> service = Robolectric.buildService(HubService.class).create().startCommand(0, 1);
    assertTrue(HubService.hub.isRunning());
    assertEquals(saved, HubService.hub.port());
    assertEquals(77, shadowOf(service.get()).getLastForegroundNotificationId());
    assertTrue(HubService.wakeLock.isHeld());
    service.destroy();
    assertFalse(HubService.wakeLock.isHeld());
  }
}
