package com.zenrilix.attendance;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** The host phone runs a small foreground service so its Hub can keep receiving punches in the
 *  background. It also holds a partial wake lock so the CPU keeps running while the service lives. */
public class HubService extends Service {
  static Hub hub;
  static MainActivity ui; // notified of arrivals when set; may be null.
  static PowerManager.WakeLock wakeLock;

  /** One Hub for the whole process; the Clock reads Android time, and arrivals get forwarded to the UI. */
  static synchronized Hub get(Context c) {
    if (hub == null) {
      hub = new Hub(new File(c.getFilesDir(), "hub"), new Hub.Clock() {
        @Override public long wall() { return System.currentTimeMillis(); }
        @Override public long mono() { return SystemClock.elapsedRealtime(); }
        @Override public long boots() {
          try {
            // -1 when the setting is missing or can't be read.
            return android.provider.Settings.Global.getInt(c.getContentResolver(), android.provider.Settings.Global.BOOT_COUNT, -1);
          } catch (Exception e) { return -1; }
        }
      }, false);
      // ui is copied to a local so it can't turn null between the check and the call.
      hub.setListener(new Hub.Listener() { @Override public void onArrival() { MainActivity u = ui; if (u != null) u.js("window.__hubWake&&window.__hubWake()"); } });
    }
    return hub;
  }

  /** The phone's site-local IPv4 (prefers wlan*, ap*, eth*); null if none or on error. */
  static String localIp() {
    String best = null;
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!ni.isUp() || ni.isLoopback()) continue;
        for (InetAddress a : Collections.list(ni.getInetAddresses())) {
          if (a instanceof Inet4Address && a.isSiteLocalAddress()) {
            String n = ni.getName();
            // A preferred interface returns at once. Otherwise the first site-local address seen
            // on any other interface is kept.
            if (n.startsWith("wlan") || n.startsWith("ap") || n.startsWith("eth")) return a.getHostAddress();
            if (best == null) best = a.getHostAddress();
          }
        }
      }
      return best;
    } catch (Exception ignored) {
      return null;
    }
  }

  /** Start serving + the foreground notification; returns {"ok":true,"port":N} on success. */
  static String start(Context c) {
    try {
      SharedPreferences sp = c.getSharedPreferences("hub", MODE_PRIVATE);
      Hub h = get(c);
      int port = startOnSavedPort(h, sp);
      sp.edit().putInt("port", port).putBoolean("on", true).apply();
      c.startForegroundService(new Intent(c, HubService.class));
      return "{\"ok\":true,\"port\":" + port + "}";
    } catch (Exception e) { return "{\"ok\":false}"; }
  }

  /** Starts h on the saved port (47651 at first); the caller saves the port it answers. */
  static int startOnSavedPort(Hub h, SharedPreferences sp) throws IOException {
    int asked = sp.getInt("port", 47651);
    // If the saved port can't be bound, port 0 lets the OS pick a free one. That port is then
    // saved so later starts ask for it first.
    try { return h.start(asked); } catch (IOException taken) { return h.start(0); }
  }

  static void stop(Context c) {
    if (hub != null) hub.stop();
    // The flag is cleared even when no hub exists, so a sticky restart won't bring the server
    // back.
    c.getSharedPreferences("hub", MODE_PRIVATE).edit().putBoolean("on", false).apply();
    c.stopService(new Intent(c, HubService.class));
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    SharedPreferences sp = getSharedPreferences("hub", MODE_PRIVATE);
    Hub h = get(this);
    // After a sticky restart the intent may be null, so the saved "on" flag and port decide
    // whether to serve again. As in start, a taken port falls back to a free one, which is saved.
    // If that fails too, the hub stays stopped while the notification still shows.
    if (!h.isRunning() && sp.getBoolean("on", false)) {  // restore server after the OS restarts this service
      try { sp.edit().putInt("port", startOnSavedPort(h, sp)).apply(); } catch (Exception ignored) {}
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel ch = new NotificationChannel("hub", "Attendance hub", NotificationManager.IMPORTANCE_LOW);
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }
    PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
    Notification n = new Notification.Builder(this, "hub")
        .setContentTitle("H.Z Attendance").setContentText("Receiving punches from employee phones")
        .setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentIntent(open).setOngoing(true).build();
    // This must follow startForegroundService promptly, or the system may stop the app.
    startForeground(77, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    // Partial wake lock keeps the CPU running while the service lives; released in onDestroy.
    if (wakeLock == null) {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hz:hub");
      // Not reference counted, so repeated start commands hold it once and the single release in
      // onDestroy frees it.
      wakeLock.setReferenceCounted(false);
    }
    if (!wakeLock.isHeld()) wakeLock.acquire();
    return START_STICKY;
  }

  static int sdkInt() {
    return Build.VERSION.SDK_INT;
  }

  @Override public void onDestroy() {
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent i) { return null; }
}
