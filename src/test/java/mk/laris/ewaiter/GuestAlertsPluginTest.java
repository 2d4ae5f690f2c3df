/*
 * Checks the GuestAlerts plugin's start, status and openBatterySettings calls as the page makes
 * them through Phone.call. Results are judged by what Robolectric's ShadowApplication recorded,
 * such as started services and activities and requested permissions. The one exception is a single
 * test that builds the service from the recorded intent to see it go foreground. Replies are the
 * JSON the bridge hands back to the page and are compared as text where the key order is fixed.
 */
package mk.laris.ewaiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class GuestAlertsPluginTest {
  private final MainActivity activity = Phone.open().get();
  private final ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());

  @Test public void startRunsTheServiceInTheForegroundWithTheConfig() throws Exception {
    android.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // With the permission already granted, start replies at once; battery is false because no
    // exemption was set.
    assertEquals("{\"notifications\":true,\"battery\":false}",
        Phone.call(activity, "start", "{baseUrl:'http://till//',token:'t',deviceId:'d',deviceKey:'k'}").getString("data"));

    Intent started = android.peekNextStartedService();
    assertEquals("http://till t d k", started.getStringExtra("baseUrl") + " " + started.getStringExtra("token") + " "
        + started.getStringExtra("deviceId") + " " + started.getStringExtra("deviceKey"));
    // Once created from that intent, the service runs in the foreground with notification id 1.
    assertEquals(1, shadowOf(Phone.startedService().get()).getLastForegroundNotificationId());
  }

  @Test public void startNeedsBaseUrlAndToken() throws Exception {
    android.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Each option set lacks one of the two required keys, and both get the same error.
    for (String options : new String[] {"{token:'t'}", "{baseUrl:'http://till'}"}) {
      assertEquals("baseUrl and token are required",
          Phone.call(activity, "start", options).getJSONObject("error").getString("message"));
    }
  }

  @Test public void startAsksForNotificationsAndStartsWhenRefused() throws Exception {
    // Without the permission, start gives no reply yet, because the call is held while the
    // permission prompt is open.
    assertNull(Phone.call(activity, "start", "{baseUrl:'http://till',token:'t'}"));
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});

    assertEquals(false, Phone.answer(activity).getJSONObject("data").getBoolean("notifications"));
    // The held call now answers with notifications false, and the service is started anyway.
    assertEquals(GuestAlertService.class.getName(), android.getNextStartedService().getComponent().getClassName());
  }

  @Test public void statusFollowsPermissionAndBatteryState() throws Exception {
    assertEquals("{\"notifications\":false,\"battery\":false}", Phone.call(activity, "status", "{}").getString("data"));
    android.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // battery follows whether this package is exempt from battery optimizations.
    shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
    assertEquals("{\"notifications\":true,\"battery\":true}", Phone.call(activity, "status", "{}").getString("data"));
  }

  @Test public void batterySettingsAskForThePackageOrOpenTheList() throws Exception {
    Phone.call(activity, "openBatterySettings", "{}");
    Intent request = android.getNextStartedActivity();
    // By default the plugin asks for the exemption for this package by name.
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + " package:mk.laris.ewaiter",
        request.getAction() + " " + request.getData());

    // From here Robolectric starts only activities that something resolves. Only the general list
    // is made resolvable, so the package request cannot open and the plugin opens the list
    // instead.
    android.checkActivities(true);
    ResolveInfo list = new ResolveInfo();
    list.activityInfo = new ActivityInfo();
    Intent general = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(general, list);
    Phone.call(activity, "openBatterySettings", "{}");
    assertEquals(general.getAction(), android.getNextStartedActivity().getAction());
  }
}
