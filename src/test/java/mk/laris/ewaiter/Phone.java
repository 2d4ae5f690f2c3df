package mk.laris.ewaiter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

/** Plays the phone and the page for the tests and the run: Android's part and the JS calls. */
final class Phone {
  private static int callbackId;

  private Phone() {}

  /** Launches MainActivity as the launcher does, on a device with a WebView installed. */
  static ActivityController<MainActivity> open() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Sends GuestAlerts.method(options) as the page's JS does; returns the bridge's answer. */
  static JSONObject call(MainActivity activity, String method, String options) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    bridge.postMessage("{\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"GuestAlerts\","
        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    idle("CapacitorPlugins");
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    return String.valueOf(callbackId).equals(answer.optString("callbackId")) ? answer : null;
  }

  /** Lets the named HandlerThread, then the main thread, run all that is due on them. */
  static void idle(String thread) {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (thread.equals(t.getName())) shadowOf(((HandlerThread) t).getLooper()).idle();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Creates the service from the intent the plugin started, as Android does. */
  static ServiceController<GuestAlertService> startedService() {
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    return Robolectric.buildService(GuestAlertService.class, intent).create().startCommand(0, 1);
  }
}
