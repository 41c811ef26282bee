/*
 * Checks ActivityResultHelper.getPath under Robolectric against every URI kind it handles, and
 * checks the URIs that must give null. Robolectric's fake media provider serves the media lookups,
 * and a cursor registered on the content resolver serves the downloads lookup.
 */
package eu.veldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

@RunWith(RobolectricTestRunner.class)
public class ActivityResultHelperTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void eachKindOfUriGivesItsFilePath() {
    // The inserted entry's DATA path is read back rather than assumed, so both media lookups
    // compare against what the provider actually stored.
    Uri image = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
    String imagePath;
    try (Cursor cursor = context.getContentResolver().query(image, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
      cursor.moveToFirst();
      imagePath = cursor.getString(0);
    }
    RoboCursor download = new RoboCursor();
    download.setColumnNames(List.of(MediaStore.MediaColumns.DATA));
    download.setResults(new Object[][] { { "/sdcard/Download/a.pdf" } });
    // Registered for the exact URI that getPath builds from document ID 7, so the downloads branch
    // reads this cursor's single DATA value.
    shadowOf(context.getContentResolver()).setCursor(Uri.parse("content://downloads/public_downloads/7"), download);

    // %3A is an encoded colon; getDocumentId decodes it, giving "image:<id>" for the
    // media-documents branch.
    assertEquals(imagePath, ActivityResultHelper.getPath(context,
        Uri.parse("content://com.android.providers.media.documents/document/image%3A" + ContentUris.parseId(image))));
    assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/a.jpg", ActivityResultHelper.getPath(context,
        Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADCIM%2Fa.jpg")));
    assertEquals("/sdcard/Download/a.pdf", ActivityResultHelper.getPath(context,
        Uri.parse("content://com.android.providers.downloads.documents/document/7")));
    // The plain MediaStore URI takes the fallback query and must give the same path as its
    // document URI.
    assertEquals(imagePath, ActivityResultHelper.getPath(context, image));
    assertEquals("/sdcard/p.jpg", ActivityResultHelper.getPath(context, Uri.parse("file:///sdcard/p.jpg")));
  }

  @Test
  public void uriWithoutAFileGivesNull() {
    assertNull(ActivityResultHelper.getPath(context, Uri.parse("https://example.org/a.jpg")));
    // A volume other than primary has no path.
    assertNull(ActivityResultHelper.getPath(context, Uri.parse("content://com.android.externalstorage.documents/document/1234-5678%3Aa.jpg")));
    // No entry has ID 999, so the query finds no row.
    assertNull(ActivityResultHelper.getPath(context, Uri.parse("content://com.android.providers.media.documents/document/image%3A999")));
    assertNull(ActivityResultHelper.getPath(context, Uri.parse("content://com.android.providers.media.documents/document/video%3A1")));
  }
}
