/*
 * Checks that creating MainActivity registers the GuestAlerts plugin, creates both notification
 * channels with their importance levels, and marks the app as visible for GuestAlertService.
 */
package mk.laris.ewaiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void openingTheAppLoadsGuestAlerts() {
    // Set false first, so only this creation can make the final check pass.
    GuestAlertService.appVisible = false;
    MainActivity activity = Phone.launch().create().get();

    assertNotNull(activity.getBridge().getPlugin("GuestAlerts"));
    NotificationManager nm = activity.getSystemService(NotificationManager.class);
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("guest_orders").getImportance());
    assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel("guest_orders_watch").getImportance());
    assertTrue(GuestAlertService.appVisible);
  }
}
