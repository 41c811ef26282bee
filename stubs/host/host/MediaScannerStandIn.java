/*
 * Stand-in for Android's media scanner: Robolectric's media provider has no scan_file call. This
 * shadow of MediaScannerConnection takes the scan of a file over a live connection and prints it.
 */
package host;

import android.media.MediaScannerConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {
  /** The paths scanned. */
  public static final List<String> scanned = Collections.synchronizedList(new ArrayList<>());

  @RealObject private MediaScannerConnection connection;

  @Implementation
  protected void scanFile(String path, String mimeType) {
    if (!connection.isConnected()) throw new IllegalStateException("not connected to MediaScannerService");
    // Only records the path; Android would hand both path and mimeType to its scanner service.
    scanned.add(path);
    System.out.println("media scanner: scanned " + path);
  }
}
