/*
 * Drives the recent-calls provider through a ContentResolver under Robolectric, with an observer
 * counting change notifications. The test inserts two rows, queries them sorted, updates one,
 * deletes the other and counts what is left. Each step relies on the rows the earlier steps left,
 * so their order matters.
 */
package ge.lemondo.myphone.contentproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import ge.lemondo.myphone.models.RecentCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecentCallsContentProviderTest {

    @Test
    public void insertQueryUpdateDeleteAndNotify() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // An array, so the anonymous observer can change the count through a final reference.
        final int[] changes = {0};
        // false: only notifications sent for CONTENT_URI itself are counted, not those for row
        // URIs below it.
        resolver.registerContentObserver(RecentCall.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });
        Uri first = insert(resolver, "555111222", 10);
        insert(resolver, "555333444", 20);
        // The returned URI ends in the new row's id, and a successful insert makes it positive.
        assertTrue(ContentUris.parseId(first) > 0);

        // date DESC puts the later insert (date 20) first.
        try (Cursor cursor = resolver.query(RecentCall.CONTENT_URI, null, null, null, "date DESC")) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("555333444", cursor.getString(cursor.getColumnIndex("number")));
        }
        ContentValues duration = new ContentValues();
        duration.put("duration", 42);
        // Only the 555111222 row matches, so exactly one row changes.
        assertEquals(1, resolver.update(RecentCall.CONTENT_URI, duration, "number = ?", new String[]{"555111222"}));
        try (Cursor cursor = resolver.query(RecentCall.CONTENT_URI, new String[]{"duration"}, "number = ?", new String[]{"555111222"}, null)) {
            cursor.moveToFirst();
            assertEquals(42, cursor.getInt(0));
        }
        assertEquals(1, resolver.delete(RecentCall.CONTENT_URI, "number = ?", new String[]{"555333444"}));
        try (Cursor cursor = resolver.query(RecentCall.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
        // Runs any notifications still queued on the main looper before they are counted.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Two inserts, one update and one delete give one notification each.
        assertEquals(4, changes[0]);
    }

    /**
     * Inserts a row with the given number and date and a fixed call_type of 1, returning the row's
     * URI from the provider.
     */
    private Uri insert(ContentResolver resolver, String number, long date) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("date", date);
        values.put("call_type", 1);
        return resolver.insert(RecentCall.CONTENT_URI, values);
    }
}
