/*
 * Starts the real MainActivity under Robolectric and drives the whole chain through the object
 * registered as "hub": starting the hub, pairing a Phone, punching, draining and stopping. It also
 * checks that an arrival runs the page's wake hook on the main thread, and that stop turns the
 * saved on flag off.
 */
package com.zenrilix.attendance;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.net.InetAddress;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The app as it starts: MainActivity, its page, the bridge, HubService and the Hub. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * HubService.hub is static and would outlive this test, so it is stopped and cleared.
   */
  @After public void reset() {
    if (HubService.hub != null) HubService.hub.stop();
    HubService.hub = null;
  }

  @Test public void startPairsAPhoneItsPunchWakesThePageAndStopStops() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowWebView web = shadowOf(activity.web);
    assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
    assertTrue(new String(activity.getAssets().open("index.html").readAllBytes(), UTF_8).contains("window.__hubWake ="));

    MainActivity bridge = (MainActivity) web.getJavascriptInterface("hub");
    String started = bridge.start();
    int port = bridge.port();
    assertEquals("{\"ok\":true,\"port\":" + port + "}", started);
    String ip = bridge.localIp();
    // The address may be null when there is no network; otherwise it must be a private LAN
    // address.
    assertTrue(ip == null || InetAddress.getByName(ip).isSiteLocalAddress());

    Phone phone = new Phone(bridge.newPairing("Ann"));
    assertTrue(phone.open(phone.punch("in")).contains("\"snap\":{}"));
    // js posts through runOnUiThread, so the main looper must run before the evaluated script can
    // be seen.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("window.__hubWake&&window.__hubWake()", web.getLastEvaluatedJavascript());
    assertTrue(bridge.drain(10).startsWith(phone.id + "\t"));

    bridge.stop();
    assertFalse(bridge.isRunning());
    assertFalse(activity.getSharedPreferences("hub", 0).getBoolean("on", true));
  }
}
