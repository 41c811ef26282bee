/*
 * Resolves a URI from a picker or the camera to a filesystem path. getPath handles file URIs
 * itself. It turns the document IDs of three document-provider authorities either into a path or
 * into a content-URI query, and sends every other content URI to the same query. getDataColumn
 * runs that query and reads the DATA column of the first row the content resolver returns.
 */
package eu.veldatra;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns the URI that the picker or the camera hands back into a file path, or null where there is
 * none. Document providers are told by their authority.
 */
public class ActivityResultHelper
{
    public static String getPath(Context context, Uri uri)
    {
        // getScheme() is null for a URI without a scheme, so equalsIgnoreCase gives false here and
        // at the next check, and such a URI yields null.
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if (!"content".equalsIgnoreCase(uri.getScheme()))
            return null;

        String authority = uri.getAuthority();
        if ("com.android.externalstorage.documents".equals(authority))
        {
            // "primary:relative/path" is that path on the primary external storage.
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            // The limit of 2 keeps later colons in the path, so "primary:DCIM/a.jpg" gives the
            // external storage directory plus /DCIM/a.jpg. Any other volume ID, such as
            // "1234-5678", or an ID without a colon gives null.
            if ("primary".equalsIgnoreCase(split[0]) && split.length == 2)
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            return null;
        }
        if ("com.android.providers.downloads.documents".equals(authority))
        {
            Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(DocumentsContract.getDocumentId(uri)));
            return getDataColumn(context, contentUri, null, null);
        }
        if ("com.android.providers.media.documents".equals(authority))
        {
            // "image:ID" is the image with that ID in MediaStore.
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            // Only image documents are looked up, so "video:1" gives null. The ID goes in as a
            // selection argument, not into the selection text.
            if (!"image".equals(split[0]) || split.length < 2)
                return null;
            return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns._ID + "=?", new String[] { split[1] });
        }
        // Any other content URI, such as a plain MediaStore entry, is queried as it stands.
        return getDataColumn(context, uri, null, null);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
    {
        String[] projection = { MediaStore.MediaColumns.DATA };
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null))
        {
            // Only the first row counts. A null cursor, a cursor with no rows, or a null DATA
            // value all give null.
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        }
        catch (IllegalArgumentException ex)
        {
            // The provider has no DATA column.
        }
        return null;
    }
}
