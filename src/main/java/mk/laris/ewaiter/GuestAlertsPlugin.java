/*
 * Exposes the alert service to JavaScript through Capacitor. start asks for notification
 * permission on Android 13 and later, then sends a start intent carrying the config; stop and
 * status work on the service and the shared "on" flag. The plugin also records whether the app is
 * in front, so the service skips alerts while the user can see the app.
 */
package mk.laris.ewaiter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * JS bridge for the guest-order alert service:
 *   GuestAlerts.start({ baseUrl, token, deviceId, deviceKey })
 *   GuestAlerts.stop()
 */
@CapacitorPlugin(
  name = "GuestAlerts",
  permissions = { @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }) }
)
public class GuestAlertsPlugin extends Plugin {

  // The plugin loads while the activity is showing, so visibility starts as true.
  @Override public void load() {
    // Create the notification channels on every process start.
    GuestAlertService.createChannels(getContext());
    GuestAlertService.appVisible = true;
  }

  // These lifecycle hooks keep the service's foreground flag in step with the activity.
  @Override protected void handleOnResume() { GuestAlertService.appVisible = true; }
  @Override protected void handleOnPause()  { GuestAlertService.appVisible = false; }

  // On Android 13 and later without the permission, the call is parked and resumed in
  // afterPermission.
  @PluginMethod public void start(PluginCall call) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && getPermissionState("notifications") != PermissionState.GRANTED) {
      requestPermissionForAlias("notifications", call, "afterPermission");
      return;
    }
    startService(call);
  }

  // Starts the service whether or not permission was granted; the resolved "notifications" flag
  // tells the caller the outcome.
  @PermissionCallback private void afterPermission(PluginCall call) {
    startService(call);
  }

  private void startService(PluginCall call) {
    String baseUrl = call.getString("baseUrl");
    String token = call.getString("token");
    // Rejects without starting anything, matching the service's own requirement for both values.
    if (baseUrl == null || token == null) { call.reject("baseUrl and token are required"); return; }

    Context ctx = getContext();
    // Trailing slashes are stripped so that poll's appended path has exactly one slash; a baseUrl
    // ending in "//" loses both.
    Intent intent = new Intent(ctx, GuestAlertService.class)
      .setAction(GuestAlertService.ACTION_START)
      .putExtra("baseUrl", baseUrl.replaceAll("/+$", ""))
      .putExtra("token", token)
      .putExtra("deviceId", call.getString("deviceId"))
      .putExtra("deviceKey", call.getString("deviceKey"));
    try {
      // Uses startForegroundService on Android 8 and later, which obliges the service to call
      // startForeground soon.
      ContextCompat.startForegroundService(ctx, intent);
    } catch (Exception e) {
      call.reject("Could not start: " + e.getMessage());
      return;
    }
    JSObject ret = new JSObject();
    ret.put("notifications", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
      || getPermissionState("notifications") == PermissionState.GRANTED);
    ret.put("battery", ignoringBatteryOptimizations());
    call.resolve(ret);
  }

  @PluginMethod public void stop(PluginCall call) {
    Context ctx = getContext();
    // Clearing "on" first means a sticky restart of the service stops itself instead of resuming
    // polling.
    ctx.getSharedPreferences(GuestAlertService.PREFS, Context.MODE_PRIVATE)
       .edit().putBoolean("on", false).apply();
    ctx.stopService(new Intent(ctx, GuestAlertService.class));
    call.resolve();
  }

  // Returns the same fields as start, without touching the service.
  @PluginMethod public void status(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("notifications", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
      || getPermissionState("notifications") == PermissionState.GRANTED);
    ret.put("battery", ignoringBatteryOptimizations());
    call.resolve(ret);
  }

  /** Opens the system dialog that whitelists the app from battery optimization. */
  @PluginMethod public void openBatterySettings(PluginCall call) {
    Context ctx = getContext();
    try {
      // The direct dialog targets this package; if no activity handles it, the catch opens the
      // general battery-optimization list instead.
      Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:" + ctx.getPackageName()));
      // NEW_TASK is required when starting an activity from a context that may not be an activity.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(i);
    } catch (Exception e) {
      Intent i = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(i);
    }
    call.resolve();
  }

  // Reports false when the PowerManager service is unavailable.
  private boolean ignoringBatteryOptimizations() {
    PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    return pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
  }
}
