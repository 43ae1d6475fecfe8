package phonehost;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.RuntimeEnvironment;

/** Contacts already on the phone, written to the contacts provider as its contacts app would (for the tests). */
public class Contacts {

    /** A contact with a first name and numbers typed Home, Mobile, Work... in order; returns its id. */
    public static long add(String name, String... numbers) {
        ContentValues raw = new ContentValues();
        raw.putNull(RawContacts.ACCOUNT_NAME);
        long id = ContentUris.parseId(resolver().insert(RawContacts.CONTENT_URI, raw));
        add(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, name);
        for (int i = 0; i < numbers.length; i++) {
            add(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, numbers[i], Phone.TYPE, String.valueOf(i + 1));
        }
        return id;
    }

    /** A data row of the contact: its mimetype, then column and value pairs. */
    public static void add(long id, String mimetype, String... columnsAndValues) {
        ContentValues row = new ContentValues();
        row.put(Data.RAW_CONTACT_ID, id);
        row.put(Data.MIMETYPE, mimetype);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        resolver().insert(Data.CONTENT_URI, row);
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
