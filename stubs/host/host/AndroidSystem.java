/*
 * Stand-in for Android's system side around VeldatraActivity under Robolectric, where startService,
 * bindService and startActivityForResult are only recorded. It launches the activity on a device
 * with ambient sensors, creates and starts the real services and hands their binders to the
 * activity, destroys them when they are stopped, and delivers new intents, results, GPS fixes,
 * provider changes and sensor readings. After each step it prints what the app did.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.WindowManager;
import eu.veldatra.LiveTrackingBackgroundService;
import eu.veldatra.LocationBackgroundService;
import eu.veldatra.VeldatraActivity;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public class AndroidSystem {
  /** The device's ambient sensors, by the names that the start takes. */
  public static final Map<String, Integer> SENSORS = Map.of("pressure", Sensor.TYPE_PRESSURE,
      "light", Sensor.TYPE_LIGHT, "temperature", Sensor.TYPE_AMBIENT_TEMPERATURE,
      "humidity", Sensor.TYPE_RELATIVE_HUMIDITY);

  public final ActivityController<VeldatraActivity> controller;
  public final VeldatraActivity activity;
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowApplication shadowApp = shadowOf(app);
  public final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
  public final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
  /** Each service's next instance, whose binder a bind gets, and the running ones, by class name. */
  private final Map<String, ServiceController<? extends Service>> next = new HashMap<>(), running = new HashMap<>();
  private final Map<ServiceConnection, String> bound = new HashMap<>();
  private Map<Integer, String> notifications = new HashMap<>();
  private boolean keepScreenOn;
  private int startId;

  /** Android starting the activity: with a VIEW intent for data, else as the launcher does. */
  public AndroidSystem(Uri data) {
    NativeSide.calls.clear();
    NativeSide.requests.clear();
    MediaScannerStandIn.scanned.clear();
    shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
    prepare(LocationBackgroundService.class);
    prepare(LiveTrackingBackgroundService.class);
    for (int type : SENSORS.values()) shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
    Intent intent = data == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, data);
    controller = Robolectric.buildActivity(VeldatraActivity.class, intent).setup();
    activity = controller.get();
    lifecycle("created and resumed");
    settle();
  }

  /** A running service, or null. */
  public Service service(Class<? extends Service> cls) {
    ServiceController<? extends Service> service = running.get(cls.getName());
    return service == null ? null : service.get();
  }

  public void open(Uri uri) {
    controller.newIntent(new Intent(Intent.ACTION_VIEW, uri));
    settle();
  }

  public void result(int requestCode, boolean ok, Uri uri) {
    // Delivered straight to onActivityResult even when no activity was started with that request
    // code, whereas Android returns a result only to a request that was started.
    activity.onActivityResult(requestCode, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
        uri == null ? null : new Intent().setData(uri));
    settle();
  }

  public void fix(double latitude, double longitude, double altitude, float accuracy, float bearing, float speed) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAltitude(altitude);
    location.setAccuracy(accuracy);
    location.setBearing(bearing);
    location.setSpeed(speed);
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(locationManager).simulateLocation(location);
    settle();
  }

  public void sensor(String name, float value) {
    Sensor sensor = sensorManager.getDefaultSensor(SENSORS.get(name));
    shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {value})
        .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
    settle();
  }

  public void gps(boolean on) {
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    settle();
  }

  /** The provider's status, as Android before 10 delivered it to each GPS listener. */
  public void status(int status) {
    for (LocationListener listener : shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER))
      listener.onStatusChanged(LocationManager.GPS_PROVIDER, status, new Bundle());
    settle();
  }

  public void finish() {
    controller.pause();
    lifecycle("paused");
    controller.stop().destroy();
  }

  /** Runs what the app posted, plays the system's part for its services and prints what followed. */
  public void settle() {
    services();
    ShadowLooper.idleMainLooper();
    for (IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; )
      System.out.println("activity started: " + describe(started.intent) + " request=" + started.requestCode);
    boolean on = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    if (on != keepScreenOn) System.out.println("FLAG_KEEP_SCREEN_ON " + (on ? "set" : "cleared"));
    keepScreenOn = on;
    Map<Integer, String> now = new HashMap<>();
    for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      Bundle extras = posted.getNotification().extras;
      now.put(posted.getId(), extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    for (Map.Entry<Integer, String> posted : now.entrySet())
      if (!posted.getValue().equals(notifications.get(posted.getKey())))
        System.out.println("notification " + posted.getKey() + " posted: " + posted.getValue());
    for (Integer id : notifications.keySet())
      if (!now.containsKey(id)) System.out.println("notification " + id + " removed");
    notifications = now;
  }

  private void services() {
    for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
      String cls = intent.getComponent().getClassName(), name = cls.substring(cls.lastIndexOf('.') + 1);
      // An intent for a service that is already running is taken as a bind and gets no
      // onStartCommand, whereas Android calls onStartCommand for every startService, even on a
      // running service.
      if (!running.containsKey(cls)) {
        running.put(cls, next.remove(cls).startCommand(0, ++startId));
        System.out.println(name + " started");
      } else {
        // bindService records its intent with the started ones.
        for (ServiceConnection connection : shadowApp.getBoundServiceConnections())
          if (bound.putIfAbsent(connection, name) == null) System.out.println(name + " bound");
      }
    }
    bound.keySet().removeIf(connection -> {
      boolean unbound = shadowApp.getUnboundServiceConnections().contains(connection);
      if (unbound) System.out.println(bound.get(connection) + " unbound");
      return unbound;
    });
    for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; ) {
      ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
      if (service != null) {
        // Destroyed as soon as it is stopped, even with a connection still bound, whereas Android
        // keeps a service with BIND_AUTO_CREATE bindings alive until they unbind.
        service.destroy();
        System.out.println(service.get().getClass().getSimpleName() + " stopped");
        prepare(service.get().getClass());
      }
    }
  }

  /**
   * A new instance of the service, whose binder the next bind of it gets. It is created here, as
   * ServiceController.create() runs what the main looper holds, and with it a pending connection.
   */
  private void prepare(Class<? extends Service> cls) {
    Intent intent = new Intent(app, cls);
    ServiceController<? extends Service> service = Robolectric.buildService(cls, intent).create();
    next.put(cls.getName(), service);
    shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
  }

  private void lifecycle(String state) {
    MediaScannerConnection scanner = ReflectionHelpers.getField(activity, "m_mediaScanner");
    System.out.println("VeldatraActivity " + state + ", media scanner " + (scanner.isConnected() ? "connected" : "disconnected"));
  }

  private static String describe(Intent intent) {
    StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
    if (intent.getType() != null) text.append(" type=").append(intent.getType());
    if (intent.getData() != null) text.append(" data=").append(intent.getData());
    Bundle extras = intent.getExtras();
    if (extras != null)
      for (String key : new TreeSet<>(extras.keySet())) {
        Object value = extras.get(key);
        text.append(' ').append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
      }
    return text.toString();
  }
}
