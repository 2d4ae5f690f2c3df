/*
 * Runs the whole flow once against a till whose address and credentials come from system
 * properties, printing each step instead of asserting. It opens the app, calls start, builds the
 * service from the started intent, pauses the app and polls, showing alerts as they come and go.
 * If the service has not switched itself off, it then calls status, openBatterySettings and stop.
 * Finally it reports whether the stop reached the service and how many alerts remain.
 */
package mk.laris.ewaiter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** Starts the app against a till's API as a phone and the page would, printing each step (see README). */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
  @Test public void run() throws Exception {
    ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
    ActivityController<MainActivity> app = Phone.open();
    MainActivity activity = app.get();
    System.out.println("MainActivity started, GuestAlerts loaded: " + (activity.getBridge().getPlugin("GuestAlerts") != null));

    android.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    JSONObject config = new JSONObject();
    // A property that is not set gives null, which JSONObject.put treats as removing the key, so
    // start then replies with its required-key error.
    for (String key : new String[] {"baseUrl", "token", "deviceId", "deviceKey"}) config.put(key, System.getProperty(key));
    System.out.println("GuestAlerts.start -> " + Phone.call(activity, "start", config.toString()));
    ServiceController<GuestAlertService> service = Phone.startedService();
    app.pause();
    System.out.println("GuestAlertService started, the app is in the background");

    List<String> shown = List.of();
    // polls defaults to 3, and the loop ends early once the service has stopped itself, as it does
    // on a 401 or 403.
    for (int i = 1; i <= Integer.getInteger("polls", 3) && !shadowOf(service.get()).isStoppedBySelf(); i++) {
      if (i > 1) Thread.sleep(3000);
      // From the second poll on, the fake clock jumps 5 s so the next poll is due, alongside a
      // real 3 s sleep.
      Phone.wait(service, i > 1 ? 5 : 0);
      System.out.println("poll " + i + " at " + SystemClock.uptimeMillis() / 1000 + " s");
      // before holds a copy of shown, so the lambdas below, which need effectively final
      // variables, can read it.
      List<String> now = Phone.alerts(), before = shown;
      // Lines marked "+" are alerts new since the last poll, and lines marked "-" are alerts that
      // have gone.
      now.stream().filter(a -> !before.contains(a)).forEach(a -> System.out.println("  + " + a));
      before.stream().filter(a -> !now.contains(a)).forEach(a -> System.out.println("  - " + a));
      shown = now;
    }
    if (shadowOf(service.get()).isStoppedBySelf()) {
      System.out.println("the service switched itself off");
      return;
    }
    System.out.println("GuestAlerts.status -> " + Phone.call(activity, "status", "{}"));
    System.out.println("GuestAlerts.openBatterySettings -> " + Phone.call(activity, "openBatterySettings", "{}"));
    // The settings screen is only recorded by Robolectric, so its intent is read back here.
    Intent settings = android.getNextStartedActivity();
    System.out.println("  settings opened: " + settings.getAction() + " " + settings.getData());
    System.out.println("GuestAlerts.stop -> " + Phone.call(activity, "stop", "{}"));
    // stop shows up as a recorded stopService; only then is the service destroyed here and its
    // thread joined, as Android would end it.
    boolean stopped = android.getNextStoppedService() != null;
    if (stopped) {
      service.destroy();
      Phone.ended(service);
    }
    System.out.println("service stopped: " + stopped + ", alerts left: " + Phone.alerts().size());
  }
}
