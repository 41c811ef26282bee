/*
 * Drives VeldatraActivity's location tracking and background fetching through AndroidSystem, which
 * plays Android's part. Each test checks three things: the native calls that NativeSide records,
 * the ongoing notification, and the listeners and services left afterwards. Every start or stop is
 * followed by settle(), which runs what the app posted to the main looper and starts, binds or
 * destroys services. The fetch tests answer from a local HTTP server and poll NativeSide.calls,
 * because fetch results arrive asynchronously.
 */
package eu.veldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.hardware.SensorEventListener;
import android.service.notification.StatusBarNotification;
import com.sun.net.httpserver.HttpServer;
import eu.veldatra.lite.R;
import host.AndroidSystem;
import host.NativeSide;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {
  /**
   * JUnit creates a new instance for each test, so each test builds a fresh AndroidSystem, which
   * clears NativeSide's static calls and requests before the activity launches.
   */
  private final AndroidSystem system = new AndroidSystem(null);
  private final VeldatraActivity activity = system.activity;

  /**
   * Title of the active notification with that ID, or null when none is posted.
   */
  private String notification(int id) {
    for (StatusBarNotification posted : activity.getSystemService(NotificationManager.class).getActiveNotifications())
      if (posted.getId() == id) return posted.getNotification().extras.getString(Notification.EXTRA_TITLE);
    return null;
  }

  /**
   * Throws IndexOutOfBoundsException if no native call has been recorded yet.
   */
  private String lastCall() {
    return NativeSide.calls.get(NativeSide.calls.size() - 1);
  }

  private void startLocation(boolean ambientSensors) {
    activity.startLocationUpdates(1000, ambientSensors);
    system.settle();
  }

  private void stopLocation() {
    activity.stopLocationUpdates();
    system.settle();
  }

  @Test
  public void gpsTrackingReportsEachFixAndStatusUntilStopped() {
    startLocation(false);
    int id = VeldatraActivity.ONGOING_NOTIFICATION_ID;
    assertEquals(activity.getString(R.string.location_enabled_notification_title), notification(id));
    system.fix(48.1, 11.5, 520, 5, 90, 1.5f);
    // fix(48.1, 11.5, 520, 5, 90, 1.5f) prints 520.0 altitude, 5.0 accuracy, 90.0 course and 1.5
    // speed. \d+ accepts any timestamp, and the four trailing 0.0 are the ambient readings, since
    // no sensors were asked for.
    assertTrue(lastCall(), lastCall().matches("notifyLocationUpdate\\(48.1, 11.5, 520.0, 5.0, 90.0, 1.5, \\d+, 0.0, 0.0, 0.0, 0.0\\)"));
    // The int status reaches native code as the message text "2".
    system.status(2);
    assertEquals("notifyLocationStatusMessage(2)", lastCall());
    stopLocation();
    // After the stop, no GPS listener remains, the notification is gone and AndroidSystem has
    // destroyed the service.
    assertEquals(List.of(), shadowOf(system.locationManager).getLocationUpdateListeners());
    assertNull(notification(id));
    assertNull(system.service(LocationBackgroundService.class));
  }

  @Test
  public void gpsOffAndOnAgainReachNativeCode() {
    startLocation(false);
    // Turning the GPS provider off and on must reach native code as notifyLocationStopped and then
    // notifyLocationStarted.
    system.gps(false);
    assertEquals("notifyLocationStopped()", lastCall());
    system.gps(true);
    assertEquals("notifyLocationStarted()", lastCall());
  }

  @Test
  public void trackingStartsAgainAfterAStop() {
    startLocation(false);
    stopLocation();
    // The second start runs on a fresh service instance, because AndroidSystem prepares a new one
    // after each stop.
    startLocation(false);
    assertNotNull(notification(VeldatraActivity.ONGOING_NOTIFICATION_ID));
    system.fix(1, 2, 0, 0, 0, 0);
    assertTrue(lastCall(), lastCall().startsWith("notifyLocationUpdate(1.0, 2.0"));
  }

  @Test
  public void ambientReadingsRideAlongWithEachFixAndResetOnStart() {
    startLocation(true);
    // One listener serves all four ambient sensors.
    SensorEventListener listener = shadowOf(system.sensorManager).getListeners().get(0);
    for (int type : AndroidSystem.SENSORS.values())
      assertTrue(shadowOf(system.sensorManager).hasListener(listener, system.sensorManager.getDefaultSensor(type)));
    system.sensor("pressure", 1013.5f);
    system.sensor("light", 200);
    system.sensor("humidity", 40);
    system.sensor("temperature", 21.5f);
    system.fix(1, 2, 0, 0, 0, 0);
    // The readings close the call in the order pressure, light, humidity, temperature, whatever
    // order they arrived in.
    assertTrue(lastCall(), lastCall().endsWith(", 1013.5, 200.0, 40.0, 21.5)"));
    stopLocation();
    assertEquals(List.of(), shadowOf(system.sensorManager).getListeners());
    startLocation(true);
    system.fix(1, 2, 0, 0, 0, 0);
    // A new start begins every reading at 0.0; values from the earlier run are not carried over.
    assertTrue(lastCall(), lastCall().endsWith(", 0.0, 0.0, 0.0, 0.0)"));
  }

  @Test
  public void sensorsAreRegisteredOnlyWhenAskedFor() {
    startLocation(false);
    assertEquals(List.of(), shadowOf(system.sensorManager).getListeners());
  }

  /**
   * Polls every 20 ms, for up to 10 s, for a recorded call that starts with prefix. The list is
   * locked while being iterated because another thread may append to it meanwhile.
   */
  private static String awaitCall(String prefix) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
      synchronized (NativeSide.calls) {
        for (String call : NativeSide.calls)
          if (call.startsWith(prefix)) return call;
      }
    throw new AssertionError("no " + prefix + " in " + NativeSide.calls);
  }

  @Test
  public void backgroundFetchReportsEachAnswer() throws Exception {
    // Port 0 lets the system choose a free port. The handler answers /ok with 200 and any other
    // path with 404, each with the same body.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = "position saved".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    int closedPort;
    // A port opened and closed again, so a request to it is refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    NativeSide.requests.addAll(List.of(base + "/ok", base + "/missing", "http://127.0.0.1:" + closedPort + "/refused"));
    try {
      activity.startBackgroundFetch(60000);
      system.settle();
      int id = VeldatraActivity.ONGOING_NOTIFICATION_ID;
      assertEquals(activity.getString(R.string.livetracking_enabled_notification_title), notification(id));
      // The null answer means the fetch asked once more after all three queued URLs were used.
      awaitCall("getNextPendingBackgroundRequest() = null");
      // The 200 reports true with its body. The 404 and the refused connection both report false
      // with no body, even though the 404 response had one.
      assertEquals(List.of("notifyAboutBackgroundRequest(true, position saved)", "notifyAboutBackgroundRequest(false, null)",
          "notifyAboutBackgroundRequest(false, null)"),
          NativeSide.calls.stream().filter(call -> call.startsWith("notifyAbout")).toList());
      activity.stopBackgroundFetch();
      system.settle();
      assertNull(notification(id));
      assertNull(system.service(LiveTrackingBackgroundService.class));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void changedFetchIntervalFetchesAtOnceAndStopEndsEveryTimer() throws Exception {
    activity.startBackgroundFetch(60000);
    system.settle();
    awaitCall("getNextPendingBackgroundRequest() = null");
    // Nothing listens on port 1, so this fetch fails; the test only checks that the URL is handed
    // out.
    NativeSide.requests.add("http://127.0.0.1:1/x");
    activity.updateBackgroundFetchInterval(200);
    system.settle();
    // With the interval cut to 200 ms, the queued URL is taken long before the original 60 s would
    // pass.
    awaitCall("getNextPendingBackgroundRequest() = http://127.0.0.1:1/x");
    // A second start while fetching is already running; the stop below must end its timer as well
    // as the first one.
    activity.startBackgroundFetch(60000);
    system.settle();
    activity.stopBackgroundFetch();
    system.settle();
    Thread.sleep(300); // a tick already running finishes its loop
    NativeSide.requests.add("http://127.0.0.1:1/y");
    Thread.sleep(500);
    // The URL is still queued, so no timer asked for a request after the stop.
    assertEquals("http://127.0.0.1:1/y", NativeSide.requests.peek());
  }
}
