/*
 * Drives GuestAlertService end to end under Robolectric against a local fake till, checking which
 * order notifications it posts, when they go, and when the service switches itself off. Each test
 * begins with the app open, alerts started from the page and the app paused, so the service is
 * polling in the background. The test then sets what the till answers and moves the clock with
 * Phone.wait, so the service's own looper runs whatever poll is due. Outcomes are read straight
 * from Android: posted notifications, the service's scheduled tasks and the "on" preference.
 */
package mk.laris.ewaiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GuestAlertServiceTest {
  /**
   * A single order, used wherever a test needs exactly one alert to appear or go.
   */
  private static final String ORDER = "[{id:'1',tip:'kelner',broj:5,gostin:2}]";
  /**
   * This is the preferences file the service itself uses; its "on" flag is how the tests see
   * whether alerts were switched off.
   */
  private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(GuestAlertService.PREFS, 0);
  private final NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
  /**
   * Replaced in the failure test, so tearDown always stops whichever till is current.
   */
  private Phone.Till till;
  private ActivityController<MainActivity> app;
  private ServiceController<GuestAlertService> service;

  /**
   * startAlerts has already run the first poll, so requests.get(0) is that poll and later checks
   * read get(1). Pausing comes last because orders first seen while the app is in front are never
   * alerted (see ordersThatCameWhileTheAppWasInFrontAreNeverAlerted).
   */
  @Before public void startAlertsAndLeaveTheApp() throws Exception {
    till = new Phone.Till();
    app = Phone.open();
    service = Phone.startAlerts(app.get(), till.url());
    app.pause();
  }

  @After public void tearDown() {
    service.destroy();
    till.server.stop(0);
  }

  @Test public void newOrdersAlertTheWaiterAndOpenTheApp() {
    till.orders = "[{id:'1',tip:'kelner',broj:5,gostin:2},{id:'2',tip:'smetka',broj:3},"
        + "{id:'3',tip:'narachka',broj:4,stavki:[{kolicina:2,ime:'A'},{ime:'B'}]}]";
    // Five seconds on, the next poll is due; its request is the second entry in the till's log.
    Phone.wait(service, 5);

    // The till records the URI, then the Authorization, X-Device-Id and X-Device-Key headers, so
    // this shows the token sent as a Bearer header along with the device id and key.
    assertEquals("/api/guest-orders?mine=1 Bearer t d k", till.requests.get(1));
    // One alert per order, in the till's order. gostin appears only in the title of the order that
    // has it, and an item without kolicina counts as 1: [{kolicina:2,ime:'A'},{ime:'B'}] becomes
    // "2× A, 1× B".
    assertEquals(List.of("Маса 5 · Гостин 2|🔔 Бара келнер", "Маса 3|🧾 Бара сметка",
        "Маса 4|📱 Нова нарачка: 2× A, 1× B"), Phone.alerts());
    Notification alert = shadowOf(nm).getAllNotifications().get(1);
    // Tapping an order alert must open MainActivity; its content intent names that class.
    assertEquals(MainActivity.class.getName(), shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test public void anAlertLastsWhileItsOrderWaitsAndComesOnceEachTime() {
    till.orders = ORDER;
    Phone.wait(service, 5);
    till.orders = "[]";
    Phone.wait(service, 5);
    // Once the order leaves the till's list, its alert is withdrawn.
    assertEquals(List.of(), Phone.alerts());

    till.orders = ORDER;
    Phone.wait(service, 5);
    // The same order returning brings its alert back.
    assertEquals(1, Phone.alerts().size());
    nm.cancelAll();
    Phone.wait(service, 5);
    // After the user clears it, a poll that still lists the order does not post it again.
    assertEquals(List.of(), Phone.alerts());
  }

  @Test public void ordersThatCameWhileTheAppWasInFrontAreNeverAlerted() {
    app.resume();
    till.orders = ORDER;
    Phone.wait(service, 5);
    app.pause();
    Phone.wait(service, 5);
    // The order was seen while the app was resumed, so pausing and polling again still posts
    // nothing for it.
    assertEquals(List.of(), Phone.alerts());
  }

  @Test public void failuresRetryAfterTenSecondsAndUnauthorizedSwitchesOff() throws Exception {
    till.status = 500;
    Phone.wait(service, 5);
    // The delay is measured as the looper's next task time minus the current uptime: a 500 puts
    // the next poll 10 s ahead.
    assertEquals(10000, shadowOf(Phone.looper(service)).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
    till.server.stop(0);
    Phone.wait(service, 10);
    // With the server stopped the connection itself fails, and that also waits 10 s.
    assertEquals(10000, shadowOf(Phone.looper(service)).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());

    // A fresh till, since the old server is stopped.
    till = new Phone.Till();
    for (int status : new int[] {401, 403}) {
      till.status = status;
      // Each start meets 401 or 403 on its first poll, and the service then stops itself.
      assertTrue(shadowOf(Phone.startAlerts(app.get(), till.url()).get()).isStoppedBySelf());
      // The default is true, so only a stored false passes.
      assertFalse(prefs.getBoolean("on", true));
    }
  }

  @Test public void watchNotificationSwitchesOff() throws Exception {
    // The first action on the foreground notification is the switch-off button; its title is
    // checked as it stands.
    Notification.Action off = shadowOf(service.get()).getLastForegroundNotification().actions[0];
    assertEquals("Исклучи", off.title);
    off.actionIntent.send();
    // Sending the PendingIntent only records a started service in Robolectric, so the recorded
    // intent is handed to the running service here.
    service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);

    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    assertFalse(prefs.getBoolean("on", true));
  }

  @Test public void stopFromThePageEndsTheServiceAndItsAlerts() throws Exception {
    till.orders = ORDER;
    Phone.wait(service, 5);
    // Calls stop exactly as the page does; success comes from the plugin's reply.
    assertTrue(Phone.call(app.get(), "stop", "{}").getBoolean("success"));

    assertFalse(prefs.getBoolean("on", true));
    assertEquals(GuestAlertService.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    Phone.ended(service);
    assertEquals(List.of(), Phone.alerts());
  }

  @Test public void stickyRestartResumesWhileOnAndEndsWhenClearedOrUnconfigured() {
    service.destroy();
    // Built with no intent and started with a null one, as a sticky restart is. The poll below
    // still carries t, d and k, so the service must take them from what it stored.
    service = Robolectric.buildService(GuestAlertService.class).create();
    assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 1));
    Phone.wait(service, 0);
    assertEquals("/api/guest-orders?mine=1 Bearer t d k", till.requests.get(1));

    prefs.edit().putBoolean("on", false).apply();
    // With "on" false, a restart is no longer sticky and the service stops itself.
    assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(null, 0, 2));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    prefs.edit().clear().putBoolean("on", true).apply();
    // With the stored config cleared but "on" true, a restart is still not sticky.
    assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(null, 0, 3));
  }
}
