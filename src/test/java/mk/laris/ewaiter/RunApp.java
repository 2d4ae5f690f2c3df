package mk.laris.ewaiter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts the app against a till's API as a phone and the page would, printing each step. Not part
 * of the plain test run; the README gives its command:
 * mvn -q test -Dtest=RunApp -DbaseUrl=… -Dtoken=… -DdeviceId=… -DdeviceKey=… -Dpolls=…
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
  @Test public void run() throws Exception {
    ActivityController<MainActivity> app = Phone.open();
    MainActivity activity = app.get();
    System.out.println("MainActivity started, GuestAlerts loaded: " + (activity.getBridge().getPlugin("GuestAlerts") != null));

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    JSONObject config = new JSONObject();
    for (String key : new String[] { "baseUrl", "token", "deviceId", "deviceKey" }) config.put(key, System.getProperty(key));
    System.out.println("GuestAlerts.start -> " + Phone.call(activity, "start", config.toString()));

    ServiceController<GuestAlertService> service = Phone.startedService();
    app.pause();
    System.out.println("GuestAlertService started, the app is in the background");

    NotificationManager nm = activity.getSystemService(NotificationManager.class);
    Map<Integer, String> shown = new HashMap<>();
    int polls = Integer.getInteger("polls", 3);
    for (int i = 1; i <= polls && !shadowOf(service.get()).isStoppedBySelf(); i++) {
      if (i > 1) {
        Thread.sleep(3000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
      }
      Phone.idle("guest-alerts");
      System.out.println("poll " + i + " at " + SystemClock.uptimeMillis() / 1000 + " s");
      shown = printChanges(shown, nm.getActiveNotifications());
    }
    if (shadowOf(service.get()).isStoppedBySelf()) {
      System.out.println("the service switched itself off");
      return;
    }

    System.out.println("GuestAlerts.status -> " + Phone.call(activity, "status", "{}"));
    System.out.println("GuestAlerts.openBatterySettings -> " + Phone.call(activity, "openBatterySettings", "{}"));
    Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    System.out.println("  settings opened: " + settings.getAction() + " " + settings.getData());
    System.out.println("GuestAlerts.stop -> " + Phone.call(activity, "stop", "{}"));
    boolean stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null;
    if (stopped) service.destroy();
    System.out.println("service stopped: " + stopped + ", notifications left: " + shadowOf(nm).getAllNotifications().size());
  }

  /** Prints the notifications that appeared (+) or went (-) since the last poll. */
  private static Map<Integer, String> printChanges(Map<Integer, String> before, StatusBarNotification[] active) {
    Map<Integer, String> now = new HashMap<>();
    for (StatusBarNotification s : active) {
      Notification n = s.getNotification();
      now.put(s.getId(), n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    now.forEach((id, text) -> { if (!text.equals(before.get(id))) System.out.println("  + " + text); });
    before.forEach((id, text) -> { if (!now.containsKey(id)) System.out.println("  - " + text); });
    return now;
  }
}
