/*
 * The start: launches VeldatraActivity under Robolectric as Android would (an optional argument is
 * a URI, handed over with a VIEW intent), then plays the Qt side, one call a line from standard
 * input until its end or "quit". AndroidSystem and NativeSide print what the app did.
 */
package host;

import android.net.Uri;
import eu.veldatra.VeldatraActivity;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] args) {
    if (args.length > 0) System.setProperty("veldatra.uri", args[0]);
    Result result = new JUnitCore().run(Start.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    // Robolectric's main thread is no daemon.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void session() throws Exception {
    String uri = System.getProperty("veldatra.uri");
    AndroidSystem system = new AndroidSystem(uri == null ? null : Uri.parse(uri));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
      String[] words = line.trim().split("\\s+");
      if (words[0].isEmpty()) continue;
      try {
        if (!run(system, words)) System.out.println("unknown line or method: " + line.trim());
      } catch (InvocationTargetException e) {
        System.out.println("error: " + e.getCause());
      } catch (Exception e) {
        System.out.println("error: " + e);
      }
    }
    system.finish();
  }

  private static boolean run(AndroidSystem system, String[] words) throws Exception {
    switch (words[0]) {
      case "open":
        system.open(Uri.parse(words[1]));
        return true;
      case "result":
        if (!words[2].equals("ok") && !words[2].equals("cancel")) return false;
        system.result(Integer.parseInt(words[1]), words[2].equals("ok"), words.length > 3 ? Uri.parse(words[3]) : null);
        return true;
      case "fix":
        boolean full = words.length > 3;
        system.fix(Double.parseDouble(words[1]), Double.parseDouble(words[2]), full ? Double.parseDouble(words[3]) : 0,
            full ? Float.parseFloat(words[4]) : 0, full ? Float.parseFloat(words[5]) : 0, full ? Float.parseFloat(words[6]) : 0);
        return true;
      case "sensor":
        if (!AndroidSystem.SENSORS.containsKey(words[1])) return false;
        system.sensor(words[1], Float.parseFloat(words[2]));
        return true;
      case "gps":
        if (!words[1].equals("on") && !words[1].equals("off")) return false;
        system.gps(words[1].equals("on"));
        return true;
      case "status":
        system.status(Integer.parseInt(words[1]));
        return true;
      case "request":
        NativeSide.requests.add(words[1]);
        return true;
      case "wait":
        Thread.sleep(Long.parseLong(words[1]));
        system.settle();
        return true;
      default:
        return call(system, words);
    }
  }

  /** A public method of the activity, as Qt calls it through JNI. */
  private static boolean call(AndroidSystem system, String[] words) throws Exception {
    for (Method method : VeldatraActivity.class.getMethods()) {
      Class<?>[] types = method.getParameterTypes();
      if (!method.getName().equals(words[0]) || types.length != words.length - 1) continue;
      Object[] args = new Object[types.length];
      for (int i = 0; i < args.length; i++) {
        String word = words[i + 1];
        args[i] = types[i] == int.class ? Integer.valueOf(word) : types[i] == boolean.class ? Boolean.valueOf(word) : word;
      }
      // The method runs here on Robolectric's main thread, whereas Qt calls it from its own thread
      // rather than Android's UI thread.
      Object value = method.invoke(system.activity, args);
      if (method.getReturnType() != void.class) System.out.println("returned " + value);
      system.settle();
      return true;
    }
    return false;
  }
}
