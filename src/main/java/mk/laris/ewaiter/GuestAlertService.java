/*
 * Runs a foreground service that fetches the waiting guest orders as a JSON array every five
 * seconds and keeps one alert notification per order id while the app is not in front. Start
 * commands deliver the endpoint and credentials, which are saved to shared preferences so a
 * restart without an intent can resume with them. An "on" flag there decides whether the service
 * keeps running. Polling and the known and shown bookkeeping run on one background handler thread,
 * where poll reschedules itself after each request. The plugin also calls createChannels, and both
 * notification kinds open the main activity.
 */
package mk.laris.ewaiter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that polls the Laris API for waiting guest orders
 * (GET /api/guest-orders?mine=1) and posts a high-priority notification
 * per order — heads-up banner, sound and vibration.
 */
public class GuestAlertService extends Service {
  /**
   * Preferences file shared with the plugin's stop method; its "on" key is written false by every
   * stop path and by a 401 or 403 reply.
   */
  static final String PREFS      = "laris_guest_alerts";
  static final String ACTION_START = "mk.laris.ewaiter.guestalerts.START";
  /**
   * Sent by the watch notification's button; onStartCommand checks for it before anything else.
   */
  static final String ACTION_STOP  = "mk.laris.ewaiter.guestalerts.STOP";

  private static final String CHANNEL_ORDERS = "guest_orders";
  private static final String CHANNEL_WATCH  = "guest_orders_watch";
  /**
   * Id of the ongoing foreground notification and request code of its stop PendingIntent; order
   * notification ids start at 1000, so they never reuse it.
   */
  private static final int    WATCH_ID       = 1;
  /**
   * Delay after a 200 reply; any other reply or exception waits RETRY_MS instead.
   */
  private static final long   POLL_MS        = 5000;
  private static final long   RETRY_MS       = 10000;
  private static final String TAG            = "LarisGuestAlerts";

  /** True while the app is in foreground; no order notifications are posted then. */
  static volatile boolean appVisible = false;

  private HandlerThread thread;
  private Handler handler;
  /**
   * Loaded from preferences in onStartCommand and read by poll on the handler thread.
   */
  private String baseUrl, token, deviceId, deviceKey;
  /**
   * Ids seen in the latest successful poll. An id alerts only on the first poll it appears in, and
   * it is dropped once absent, so an id that comes back alerts again.
   */
  private final Set<String> known = new HashSet<>();
  /**
   * Maps an order id to the notification id posted for it, so the alert can be cancelled when the
   * order stops waiting or the service is destroyed.
   */
  private final Map<String, Integer> shown = new HashMap<>();

  @Override public void onCreate() {
    super.onCreate();
    // Channels must exist before startForeground posts the watch notification on them.
    createChannels(this);
    thread = new HandlerThread("guest-alerts");
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      // Persisting "off" makes a later sticky restart stop at the "on" check below.
      getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("on", false).apply();
      stopSelf();
      return START_NOT_STICKY;
    }
    // Config arrives on the intent; persist it so the START_STICKY restart
    // after a process kill (which redelivers a null intent) can keep going.
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    // Only an intent carrying baseUrl replaces the saved config; a null or stop-less intent
    // without it reuses what was stored.
    if (intent != null && intent.hasExtra("baseUrl")) {
      prefs.edit()
        .putBoolean("on", true)
        .putString("baseUrl", intent.getStringExtra("baseUrl"))
        .putString("token", intent.getStringExtra("token"))
        .putString("deviceId", intent.getStringExtra("deviceId"))
        .putString("deviceKey", intent.getStringExtra("deviceKey"))
        .apply();
    }
    if (!prefs.getBoolean("on", false)) { stopSelf(); return START_NOT_STICKY; }
    baseUrl = prefs.getString("baseUrl", null);
    token = prefs.getString("token", null);
    deviceId = prefs.getString("deviceId", null);
    deviceKey = prefs.getString("deviceKey", null);
    // deviceId and deviceKey are optional; poll just omits their headers when null.
    if (baseUrl == null || token == null) { stopSelf(); return START_NOT_STICKY; }

    // Promotion to foreground can be refused (e.g. when started from the
    // background); bail out cleanly in that case.
    try {
      // From Android 14 a foreground service type must be passed; the special-use type is used
      // there.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        startForeground(WATCH_ID, watchNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      else
        startForeground(WATCH_ID, watchNotification());
    } catch (Exception e) {
      Log.w(TAG, "could not start in foreground", e);
      stopSelf();
      return START_NOT_STICKY;
    }
    // Drops any pending poll, and on the thread the one that a running poll schedules, so repeated
    // start commands keep a single polling loop on the thread.
    handler.removeCallbacksAndMessages(null);
    handler.post(() -> { handler.removeCallbacksAndMessages(null); poll(); });
    return START_STICKY;
  }

  @Override public void onDestroy() {
    // Removes the pending delayed poll so the loop does not run again.
    if (handler != null) handler.removeCallbacksAndMessages(null);
    // Clear the alert notifications this service posted, on the thread after a running poll.
    NotificationManager nm = getSystemService(NotificationManager.class);
    // shown is only touched on the handler thread, so the cancels are posted there; quitSafely
    // still runs this already-due message before the looper ends.
    if (handler != null) handler.post(() -> { for (int id : shown.values()) nm.cancel(id); });
    if (thread != null) thread.quitSafely();
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * Performs one blocking GET on the handler thread, hands a 200 body to handle, then schedules
   * itself again, except after 401 or 403, where it returns before rescheduling and the loop ends.
   */
  private void poll() {
    long next = POLL_MS;
    HttpURLConnection c = null;
    try {
      URL url = new URL(baseUrl + "/api/guest-orders?mine=1");
      c = (HttpURLConnection) url.openConnection();
      c.setConnectTimeout(6000);
      c.setReadTimeout(8000);
      c.setRequestProperty("Authorization", "Bearer " + token);
      if (deviceId != null) c.setRequestProperty("X-Device-Id", deviceId);
      if (deviceKey != null) c.setRequestProperty("X-Device-Key", deviceKey);

      int status = c.getResponseCode();
      if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
        // Not authorized — switch off and stop polling.
        Log.i(TAG, "till answered " + status + ", stopping");
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("on", false).apply();
        stopSelf();
        return;
      }
      // A body that is not a JSON array throws and falls into the retry delay.
      if (status == HttpURLConnection.HTTP_OK) handle(new JSONArray(read(c.getInputStream())));
      else next = RETRY_MS;
    } catch (Exception e) {
      next = RETRY_MS;
    } finally {
      if (c != null) c.disconnect();
    }
    handler.postDelayed(this::poll, next);
  }

  /**
   * Diffs the current order list against earlier polls. For example, if poll one returns A and B
   * with the app hidden, both are notified; if poll two returns B and C, only C is notified, A's
   * alert is cancelled, and known becomes {B, C}. An order first seen while the app is in front is
   * still added to known, so it does not alert later while it keeps waiting.
   */
  private void handle(JSONArray orders) {
    NotificationManager nm = getSystemService(NotificationManager.class);
    Set<String> waiting = new HashSet<>();
    for (int i = 0; i < orders.length(); i++) {
      JSONObject o = orders.optJSONObject(i);
      if (o == null) continue;
      String id = o.optString("id");
      waiting.add(id);
      if (!known.add(id)) continue;          // seen in an earlier poll
      if (appVisible) continue;              // the app is in front
      // Masks the hash to a non-negative value below 2^23 and offsets it. For example, id "a"
      // hashes to 97, which gives id 1097; the range is 1000 to 8389607.
      int nid = (id.hashCode() & 0x7fffff) + 1000;
      nm.notify(nid, orderNotification(o));
      shown.put(id, nid);
    }
    // An order that is no longer waiting loses its notification.
    for (String id : new HashSet<>(shown.keySet())) {
      if (!waiting.contains(id)) nm.cancel(shown.remove(id));
    }
    known.retainAll(waiting);
  }

  /**
   * Reads until read returns 0 or -1 and decodes the whole body as UTF-8.
   */
  private static String read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    return out.toString(StandardCharsets.UTF_8.name());
  }

  // ---------- notifications ----------

  static void createChannels(Context ctx) {
    // Notification channels exist only from Android 8; earlier versions take priority and defaults
    // from each notification instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    // Re-creating an existing channel with the same id does not change its importance, sound or
    // vibration, so these settings apply only on first creation.
    NotificationChannel orders = new NotificationChannel(CHANNEL_ORDERS, "Нарачки од гости",
        NotificationManager.IMPORTANCE_HIGH);
    orders.setDescription("Нарачка, повик за келнер или сметка од QR кодот на маса");
    orders.enableVibration(true);
    orders.setVibrationPattern(new long[] { 0, 300, 150, 300, 150, 300 });
    orders.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build());
    orders.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(orders);

    // Minimum importance keeps the required foreground notification quiet and collapsed.
    NotificationChannel watch = new NotificationChannel(CHANNEL_WATCH, "Следење нарачки",
        NotificationManager.IMPORTANCE_MIN);
    watch.setDescription("Мало известување додека апликацијата следи нарачки во позадина");
    watch.setShowBadge(false);
    nm.createNotificationChannel(watch);
  }

  /**
   * Both notification kinds share request code 0, so they resolve to one PendingIntent that reuses
   * the running activity instead of stacking a new one.
   */
  private PendingIntent openApp() {
    Intent open = new Intent(this, MainActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private Notification watchNotification() {
    // Tapping the button routes back into onStartCommand's ACTION_STOP branch.
    Intent stop = new Intent(this, GuestAlertService.class).setAction(ACTION_STOP);
    PendingIntent stopPi = PendingIntent.getService(this, WATCH_ID, stop,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new NotificationCompat.Builder(this, CHANNEL_WATCH)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("Laris eWaiter")
        .setContentText("Следи нарачки од гостите")
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .setContentIntent(openApp())
        .addAction(0, "Исклучи", stopPi)
        .build();
  }

  /**
   * Builds the title from broj, adding gostin only when it is above 0. The text comes from tip, or
   * for any other tip from the stavki list.
   */
  private Notification orderNotification(JSONObject o) {
    String tip = o.optString("tip");
    int broj = o.optInt("broj");
    int gostin = o.optInt("gostin", 0);
    String title = "Маса " + broj + (gostin > 0 ? " · Гостин " + gostin : "");
    String text;
    if ("kelner".equals(tip)) {
      text = "🔔 Бара келнер";
    } else if ("smetka".equals(tip)) {
      text = "🧾 Бара сметка";
    } else {
      StringBuilder sb = new StringBuilder();
      JSONArray stavki = o.optJSONArray("stavki");
      if (stavki != null) for (int i = 0; i < stavki.length(); i++) {
        JSONObject s = stavki.optJSONObject(i);
        if (s == null) continue;
        if (sb.length() > 0) sb.append(", ");
        // Each item becomes "kolicina× ime", with kolicina defaulting to 1. For example,
        // [{kolicina:2, ime:"X"}, {ime:"Y"}] gives "2× X, 1× Y".
        sb.append(s.optInt("kolicina", 1)).append("× ").append(s.optString("ime"));
      }
      text = "📱 Нова нарачка: " + sb;
    }

    // High priority and default sound and vibration give the heads-up alert on Android versions
    // before 8; from Android 8 the channel settings apply.
    return new NotificationCompat.Builder(this, CHANNEL_ORDERS)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
        .setPriority(NotificationCompat.PRIORITY_HIGH)   // heads-up banner
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setDefaults(NotificationCompat.DEFAULT_ALL)     // sound + vibration
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setAutoCancel(true)
        .setContentIntent(openApp())
        .build();
  }
}
