/*
 * Checks VeldatraActivity's exchanges with native code under Robolectric. AndroidSystem launches
 * the activity and delivers intents and activity results, NativeSide records native calls, and
 * MediaScannerStandIn records scanned paths. Activities the app starts are read from the shadow's
 * started-for-result queue, so each test can check the intent and request code before playing a
 * result back with AndroidSystem.result.
 */
package eu.veldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.WindowManager;
import eu.veldatra.lite.R;
import host.AndroidSystem;
import host.MediaScannerStandIn;
import host.NativeSide;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VeldatraActivityTest {
  private final AndroidSystem system = new AndroidSystem(null);
  private final VeldatraActivity activity = system.activity;

  private IntentForResult nextStarted() {
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  @Test
  public void launchConnectsTheMediaScannerAndPauseDisconnectsIt() {
    // Read by reflection from the private m_mediaScanner field. A plain launch connects it and
    // makes no native call.
    MediaScannerConnection scanner = ReflectionHelpers.getField(activity, "m_mediaScanner");
    assertTrue(scanner.isConnected());
    assertEquals(List.of(), NativeSide.calls);
    system.controller.pause();
    assertFalse(scanner.isConnected());
  }

  @Test
  public void eachLinkHandedToTheAppReachesNativeCode() {
    // The VIEW data of the launch intent and of a later new intent both reach native code, in that
    // order.
    new AndroidSystem(Uri.parse("content://files/track.gpx")).open(Uri.parse("file:///sdcard/b.gpx"));
    assertEquals(List.of("notifyAboutNewUrl(content://files/track.gpx, true)", "notifyAboutNewUrl(file:///sdcard/b.gpx, true)"),
        NativeSide.calls);
  }

  @Test
  public void addMediaFileToGalleryScansThePath() throws InterruptedException {
    activity.addMediaFileToGallery("/sdcard/DCIM/a.jpg");
    assertEquals(List.of("/sdcard/DCIM/a.jpg"), MediaScannerStandIn.scanned);
    system.controller.pause();
    // The call comes from a separate thread, as the Qt side would make it.
    Thread qt = new Thread(() -> activity.addMediaFileToGallery("/sdcard/DCIM/b.jpg"));
    qt.start();
    qt.join();
    // Runs anything the call posted to the main looper, so a scan deferred there would also be
    // recorded.
    ShadowLooper.idleMainLooper();
    // After pause the scanner is disconnected, and the second path is never scanned.
    assertEquals(List.of("/sdcard/DCIM/a.jpg"), MediaScannerStandIn.scanned);
  }

  @Test
  public void keepScreenOnSetsAndKeepScreenOffClearsTheFlag() {
    activity.setKeepScreenOn();
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    activity.setKeepScreenOff();
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Test
  public void shareWrapsASendOfTheFileInAChooser() {
    activity.showShareIntent("/sdcard/a.jpg", "image/jpeg");
    Intent chooser = nextStarted().intent;
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals(activity.getString(R.string.share_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/jpeg", send.getType());
    // The plain path is sent as a file URI.
    assertEquals(Uri.parse("file:///sdcard/a.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void pickedPhotoReachesNativeCodeWithTheMode() {
    activity.showPhotoSelectionDialog("/sdcard", 5);
    IntentForResult started = nextStarted();
    // Request code 2 belongs to the photo pick, and the result below must come back with it.
    assertEquals(2, started.requestCode);
    assertEquals(activity.getString(R.string.select_picture_title), started.intent.getStringExtra(Intent.EXTRA_TITLE));
    Intent pick = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    assertEquals("image/*", pick.getType());
    // The file URI's path and the mode 5 given to the dialog both reach notifyAboutNewFile.
    system.result(2, true, Uri.parse("file:///sdcard/p.jpg"));
    assertEquals(List.of("notifyAboutNewFile(/sdcard/p.jpg, true, 5)"), NativeSide.calls);
  }

  @Test
  public void cancelledPickAndUriWithoutPathSendNothing() {
    activity.showPhotoSelectionDialog("/sdcard", 5);
    system.result(2, false, Uri.parse("file:///sdcard/p.jpg"));
    // A content URI with no MediaStore row has no path, so even an OK result sends nothing.
    system.result(2, true, Uri.parse("content://media/external/images/media/999"));
    assertEquals(List.of(), NativeSide.calls);
  }

  @Test
  public void takenPhotoIsTheInsertedMediaStoreEntry() {
    activity.showCameraSelectionDialog(4);
    IntentForResult started = nextStarted();
    assertEquals(3, started.requestCode);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
    // The camera is told to write to a MediaStore entry inserted beforehand; its DATA path is read
    // back to build the expected call.
    Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    String path;
    try (Cursor cursor = activity.getContentResolver().query(output, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
      cursor.moveToFirst();
      path = cursor.getString(0);
    }
    // The result carries no data, so the path must come from the entry made before the camera
    // started.
    system.result(3, true, null);
    assertEquals(List.of("notifyAboutNewFile(" + path + ", true, 4)"), NativeSide.calls);
  }
}
