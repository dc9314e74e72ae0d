/*
 * Serves the files of the cache "shared" folder as content://uk.co.dravora.toolbox.files/<name>:
 * read by the apps that exports are shared with, written by the camera that takes a drawer photo.
 * Only plain file names are served; a name with a path separator is refused.
 */
package uk.co.dravora.toolbox;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class SharedFilesProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }
  private File file(Uri uri) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    if (uri.getPathSegments().size() != 1 || name.contains("/") || name.contains("\\") || name.equals("..")) throw new FileNotFoundException("Invalid file name");
    return new File(new File(getContext().getCacheDir(), "shared"), name);
  }
  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode)); }
  /**
   * The type comes from the extension of the file types the app shares.
   */
  @Override public String getType(Uri uri) { String name = uri.getLastPathSegment().toLowerCase(); return name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".csv") ? "text/csv" : name.endsWith(".zip") ? "application/zip" : name.endsWith(".json") ? "application/json" : name.endsWith(".html") ? "text/html" : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".png") ? "image/png" : "application/octet-stream"; }
  /**
   * One row with the display name and size, so receiving apps can name the file.
   */
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    File file; try { file = file(uri); } catch (FileNotFoundException error) { return null; }
    MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}); if (file.exists()) cursor.addRow(new Object[]{file.getName(), file.length()}); return cursor;
  }
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
