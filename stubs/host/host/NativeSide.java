/*
 * Stand-in for the Qt program's C++ side behind VeldatraActivity's native methods (Qt is served by
 * no registry). A Robolectric shadow: it prints and records each native call with its arguments,
 * and hands out the HTTP requests that the user queued, in order, then null.
 */
package host;

import eu.veldatra.VeldatraActivity;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(VeldatraActivity.class)
public class NativeSide extends ShadowActivity {
  /** Each native call, as printed. */
  public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
  /** The URLs that getNextPendingBackgroundRequest hands out. */
  public static final Queue<String> requests = new ConcurrentLinkedQueue<>();

  private static void call(String name, Object... args) {
    StringBuilder line = new StringBuilder(name).append('(');
    for (int i = 0; i < args.length; i++) {
      if (i > 0) line.append(", ");
      Object arg = args[i];
      line.append(arg instanceof byte[] ? new String((byte[]) arg, StandardCharsets.UTF_8) : arg);
    }
    record(line.append(')').toString());
  }

  private static void record(String line) {
    calls.add(line);
    System.out.println("native: " + line);
  }

  @Implementation
  public void notifyAboutNewFile(String filePath, boolean toTerritory, int mode) {
    call("notifyAboutNewFile", filePath, toTerritory, mode);
  }

  @Implementation
  public void notifyAboutNewUrl(String url, boolean toTerritory) {
    call("notifyAboutNewUrl", url, toTerritory);
  }

  @Implementation
  public void notifyLocationUpdate(double latitude, double longitude, double altitude, float accuracy, float course,
      float speed, long timestamp, float pressure, float light, float humidity, float temperature) {
    call("notifyLocationUpdate", latitude, longitude, altitude, accuracy, course, speed, timestamp,
        pressure, light, humidity, temperature);
  }

  @Implementation
  public void notifyLocationStatusMessage(String msg) {
    call("notifyLocationStatusMessage", msg);
  }

  @Implementation
  public void notifyLocationStarted() {
    call("notifyLocationStarted");
  }

  @Implementation
  public void notifyLocationStopped() {
    call("notifyLocationStopped");
  }

  @Implementation
  public String getNextPendingBackgroundRequest() {
    String url = requests.poll();
    record("getNextPendingBackgroundRequest() = " + url);
    return url;
  }

  @Implementation
  public void notifyAboutBackgroundRequest(boolean success, byte[] response) {
    call("notifyAboutBackgroundRequest", success, response);
  }
}
