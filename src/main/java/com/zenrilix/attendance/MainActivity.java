package com.zenrilix.attendance;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/** The app's start: shows the page in a WebView and hands it the hub's calls as the bridge "hub". */
public class MainActivity extends Activity {
  WebView web;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(this, "hub");
    setContentView(web);
    web.loadUrl("file:///android_asset/index.html");
    HubService.ui = this;
  }

  @Override protected void onDestroy() {
    if (HubService.ui == this) HubService.ui = null;
    super.onDestroy();
  }

  /** Runs script in the page; arrivals call it from the hub's pool threads. */
  void js(final String script) {
    runOnUiThread(new Runnable() { @Override public void run() { web.evaluateJavascript(script, null); } });
  }

  // ===== The page's bridge: each call hands on to HubService or its Hub =====
  @JavascriptInterface public String start() { return HubService.start(this); }
  @JavascriptInterface public void stop() { HubService.stop(this); }
  @JavascriptInterface public String localIp() { return HubService.localIp(); }
  @JavascriptInterface public boolean isRunning() { return HubService.get(this).isRunning(); }
  @JavascriptInterface public int port() { return HubService.get(this).port(); }
  @JavascriptInterface public String newPairing(String name) throws Exception { return HubService.get(this).newPairing(name); }
  @JavascriptInterface public void cancelPairing() { HubService.get(this).cancelPairing(); }
  @JavascriptInterface public String devices() { return HubService.get(this).devices(); }
  @JavascriptInterface public void revoke(String id) { HubService.get(this).revoke(id); }
  @JavascriptInterface public String drain(int max) { return HubService.get(this).drain(max); }
  @JavascriptInterface public void ack(int n) { HubService.get(this).ack(n); }
  @JavascriptInterface public int pending() { return HubService.get(this).pending(); }
  @JavascriptInterface public void setSnapshot(String json) { HubService.get(this).setSnapshot(json); }
}
