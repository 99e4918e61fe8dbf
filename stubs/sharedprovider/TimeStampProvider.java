/*
 * Stand-in for another app's content provider that keeps one time stamp per path, such as
 * /LAST_PLAY_TIME_STAMP. A query answers with it as the only column of the only row (no row before
 * it is set); an update sets it from the value named like the path.
 */
package sharedprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimeStampProvider extends ContentProvider {
    private final Map<String, String> stamps = new ConcurrentHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String name = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(new String[]{name});
        if (stamps.containsKey(name)) {
            cursor.addRow(new Object[]{stamps.get(name)});
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String name = uri.getLastPathSegment();
        if (!values.containsKey(name)) {
            return 0;
        }
        stamps.put(name, values.getAsString(name));
        return 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return stamps.remove(uri.getLastPathSegment()) == null ? 0 : 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
