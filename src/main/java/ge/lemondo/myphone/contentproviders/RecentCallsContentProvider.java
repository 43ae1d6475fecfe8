/*
 * Serves one SQLite table through a content provider: each method first rejects any URI but the
 * table's own, then queries or writes through the helper's database, and every write notifies that
 * same URI. query registers the URI on the cursor it returns, which is how those notifications
 * reach loaded cursors.
 */
package ge.lemondo.myphone.contentproviders;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import ge.lemondo.myphone.db.RecentCallsSQLiteHelper;

/**
 * The RecentCalls table of RecentCallsSQLiteHelper at CONTENT_URI/RecentCalls. Every change
 * notifies that URI, so cursors loaded from it reload.
 */
public class RecentCallsContentProvider extends ContentProvider {

    public static final String AUTHORITY = "ge.lemondo.myphone.recentcalls";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static final String TABLE = "RecentCalls";
    private static final int CALLS = 1;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, TABLE, CALLS);
    }

    private RecentCallsSQLiteHelper dbHelper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens the database lazily, on the first getReadableDatabase or
        // getWritableDatabase call.
        dbHelper = new RecentCallsSQLiteHelper(getContext());
        return true;
    }

    private void checkUri(Uri uri) {
        if (URI_MATCHER.match(uri) != CALLS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkUri(uri);
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        checkUri(uri);
        // Always a directory type:
        // vnd.android.cursor.dir/vnd.ge.lemondo.myphone.recentcalls.RecentCalls.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);
        long id = dbHelper.getWritableDatabase().insertOrThrow(TABLE, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);
        // A null selection deletes all rows, and the notify runs even when nothing was deleted.
        int count = dbHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);
        int count = dbHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
