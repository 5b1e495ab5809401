// Stand-in for androidx.core's FileProvider: maps files under the roots of the provider's
// android.support.FILE_PROVIDER_PATHS resource to content:// URIs and serves them, handing on to
// the framework's ContentProvider, ParcelFileDescriptor and MimeTypeMap.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import org.xmlpull.v1.XmlPullParser;

public class FileProvider extends ContentProvider {
  private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

  private Map<String, File> roots;

  public static Uri getUriForFile(Context context, String authority, File file) {
    Map<String, File> roots = readRoots(context, authority);
    String path = canonical(file).getPath();
    for (Map.Entry<String, File> root : roots.entrySet()) {
      String rootPath = root.getValue().getPath();
      // Roots are tried in the order the XML lists them, and the first one that contains the file
      // wins. androidx FileProvider instead picks the most specific, longest matching root.
      if (path.equals(rootPath) || path.startsWith(rootPath + File.separator)) {
        String relative = path.substring(Math.min(path.length(), rootPath.length() + 1));
        return new Uri.Builder()
            .scheme("content")
            .authority(authority)
            .appendPath(root.getKey())
            .appendEncodedPath(Uri.encode(relative, "/"))
            .build();
      }
    }
    throw new IllegalArgumentException("Failed to find configured root that contains " + path);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public void attachInfo(Context context, ProviderInfo info) {
    super.attachInfo(context, info);
    if (info.exported) throw new SecurityException("Provider must not be exported");
    if (!info.grantUriPermissions) throw new SecurityException("Provider must grant uri permissions");
    roots = readRoots(context, info.authority);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    File file = fileFor(uri);
    // The projection is ignored and both columns are always returned, unlike androidx, which
    // returns only the columns requested.
    MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    cursor.addRow(new Object[] {file.getName(), file.length()});
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    String name = fileFor(uri).getName();
    int dot = name.lastIndexOf('.');
    String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
    return type != null ? type : "application/octet-stream";
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("No external inserts");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("No external updates");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return fileFor(uri).delete() ? 1 : 0;
  }

  private File fileFor(Uri uri) {
    String root = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
    File base = root == null ? null : roots.get(root);
    if (base == null) throw new IllegalArgumentException("Unable to find configured root for " + uri);
    String encoded = uri.getEncodedPath().substring(root.length() + 2);
    File file = canonical(new File(base, Uri.decode(encoded)));
    if (!file.getPath().startsWith(base.getPath() + File.separator)) {
      throw new SecurityException("Resolved path jumped beyond configured root");
    }
    return file;
  }

  private static Map<String, File> readRoots(Context context, String authority) {
    ProviderInfo info =
        context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
    if (info == null) throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
    Map<String, File> roots = new LinkedHashMap<>();
    try (XmlResourceParser parser = info.loadXmlMetaData(context.getPackageManager(), META_DATA_FILE_PROVIDER_PATHS)) {
      if (parser == null) throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
      int type;
      while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
        if (type != XmlPullParser.START_TAG) continue;
        File base = baseFor(context, parser.getName());
        if (base == null) continue;
        String name = parser.getAttributeValue(null, "name");
        String path = parser.getAttributeValue(null, "path");
        roots.put(name, canonical(path == null ? base : new File(base, path)));
      }
    } catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
      throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
    }
    return roots;
  }

  private static File baseFor(Context context, String tag) {
    switch (tag) {
      case "files-path":
        return context.getFilesDir();
      case "cache-path":
        return context.getCacheDir();
      case "external-files-path":
        return context.getExternalFilesDir(null);
      case "external-cache-path":
        return context.getExternalCacheDir();
      // root-path, external-path and external-media-path entries are skipped in this stub, whereas
      // androidx maps each of them to a root.
      default:
        return null;
    }
  }

  private static File canonical(File file) {
    try {
      return file.getCanonicalFile();
    } catch (IOException e) {
      throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
    }
  }
}
