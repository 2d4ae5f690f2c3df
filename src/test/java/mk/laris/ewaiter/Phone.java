/*
 * Collects the moves every test and the run share: launching MainActivity, sending plugin calls
 * through Capacitor's androidBridge JavaScript interface, and reading the reply the bridge
 * evaluates back into the page. It also runs GuestAlertService on Robolectric's clock, which moves
 * only when told. The bridge and the service each work on their own HandlerThread, reached by
 * reflection on the fields handlerThread and thread. Every step therefore idles that looper and
 * then the main one.
 */
package mk.laris.ewaiter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Plays Android and the page for the tests and the run. */
final class Phone {
  /**
   * Incremented before each call and shared across calls. answer compares against it, so only a
   * reply to the latest call is returned.
   */
  private static int callbackId;

  private Phone() {}

  /** Launches MainActivity on a device with a WebView installed. */
  static ActivityController<MainActivity> open() {
    return launch().setup();
  }

  /**
   * Returns the controller before any lifecycle step, so a caller can drive create alone, as
   * MainActivityTest does.
   */
  static ActivityController<MainActivity> launch() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class);
  }

  /** Sends GuestAlerts.method(options) as the page's JS does; returns the bridge's answer. */
  static JSONObject call(MainActivity activity, String method, String options) throws Exception {
    ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
        .postMessage("{callbackId:'" + ++callbackId + "',pluginId:'GuestAlerts',methodName:'" + method + "',options:" + options + "}");
    // The message is the JSON the page's bridge would post, with a fresh callbackId.
    return answer(activity);
  }

  /** Lets the bridge run; returns its answer to the last call, or null. */
  static JSONObject answer(MainActivity activity) throws Exception {
    // Runs the bridge's thread and then the main looper, so a reply posted from either has been
    // evaluated.
    idle(ReflectionHelpers.<HandlerThread>getField(activity.getBridge(), "handlerThread").getLooper());
    String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    // The reply is the last script run in the WebView: a call whose single argument is the JSON,
    // taken as the text between the first '(' and the last ')'. With no script yet, "{}" has no
    // callbackId and so gives null.
    JSONObject answer = new JSONObject(js == null ? "{}" : js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    // A reply to an earlier call, as when start is held on a permission prompt, gives null.
    return String.valueOf(callbackId).equals(answer.optString("callbackId")) ? answer : null;
  }

  static void idle(Looper looper) {
    shadowOf(looper).idle();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static Looper looper(ServiceController<GuestAlertService> service) {
    return ReflectionHelpers.<HandlerThread>getField(service.get(), "thread").getLooper();
  }

  static void ended(ServiceController<GuestAlertService> service) throws InterruptedException {
    // Blocks until the service's thread has ended, so later checks see only the state it left.
    ReflectionHelpers.<HandlerThread>getField(service.get(), "thread").join();
  }

  /** Advances the clock and lets the service poll when it is due. */
  static void wait(ServiceController<GuestAlertService> service, int seconds) {
    // The clock moves first, so work scheduled up to the new time is due. With 0 seconds, only
    // work already due runs.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    idle(looper(service));
  }

  /** Creates the service from the intent the plugin started, as Android does. */
  static ServiceController<GuestAlertService> startedService() {
    return Robolectric.buildService(GuestAlertService.class,
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
  }

  /** Starts alerts from the page, notifications allowed; returns the service after its first poll. */
  static ServiceController<GuestAlertService> startAlerts(MainActivity activity, String baseUrl) throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    call(activity, "start", "{baseUrl:'" + baseUrl + "',token:'t',deviceId:'d',deviceKey:'k'}");
    ServiceController<GuestAlertService> service = startedService();
    // Zero seconds runs the first poll without moving the clock.
    wait(service, 0);
    return service;
  }

  /** The order alerts showing, "title|text" each. */
  static List<String> alerts() {
    List<String> alerts = new ArrayList<>();
    NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    for (Notification n : shadowOf(nm).getAllNotifications()) {
      // Notifications on other channels, such as guest_orders_watch, are left out.
      if (n.getChannelId().equals("guest_orders")) {
        alerts.add(n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
      }
    }
    return alerts;
  }

  /** The till's API on 127.0.0.1: answers what the test sets, keeps each request's URI and headers. */
  static final class Till {
    /**
     * Volatile because the server answers on its own thread while the test changes these.
     */
    volatile int status = 200;
    volatile String orders = "[]";
    /**
     * The server thread appends while the test reads, so a copy-on-write list is used.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    final HttpServer server;

    Till() throws IOException {
      // Port 0 lets the system pick a free port, which url reads back.
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", exchange -> {
        Headers h = exchange.getRequestHeaders();
        // A header that is missing prints as "null".
        requests.add(exchange.getRequestURI() + " " + h.getFirst("Authorization") + " "
            + h.getFirst("X-Device-Id") + " " + h.getFirst("X-Device-Key"));
        // Every path and method gets the same answer: the current status with orders as the body,
        // even for error statuses.
        byte[] body = orders.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      });
      server.start();
    }

    String url() {
      return "http://127.0.0.1:" + server.getAddress().getPort();
    }
  }
}
