package phonehost;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * does not hold: raw contacts and their data rows in an in-memory SQLite database, each raw
 * contact its own contact. Serves contacts, raw_contacts, data, data/phones, data/emails,
 * phone_lookup/<number> and the photos at contacts/<id>/photo and contacts/<id>/display_photo.
 */
public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1, RAW_CONTACTS = 2, DATA = 3, PHONES = 4, EMAILS = 5,
            PHONE_LOOKUP = 6, PHOTO = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "phone_lookup", PHONE_LOOKUP);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "contacts/#/photo", PHOTO);
        MATCHER.addURI(a, "contacts/#/display_photo", PHOTO);
    }
    private static final String[] VIEWS = {null, "view_contacts", "view_raw_contacts", "view_data",
            "view_phones", "view_emails", "view_phone_lookup"};

    private SQLiteDatabase db;
    private boolean inBatch;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        String photo = "EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + Photo.CONTENT_ITEM_TYPE + "')";
        String uri = "'" + ContactsContract.Contacts.CONTENT_URI + "/' || r._id";
        String first = "(SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '%s' ORDER BY _id LIMIT 1)";
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, "
                + "mimetype TEXT NOT NULL, is_super_primary INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB)");
        // The display name comes from the structured name, else the first number, else the first e-mail.
        db.execSQL("CREATE VIEW view_contacts AS SELECT r._id AS _id, COALESCE((SELECT NULLIF(TRIM(IFNULL(data2, '') || ' ' || IFNULL(data3, '')), '') "
                + "FROM data WHERE raw_contact_id = r._id AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'), "
                + String.format(first, Phone.CONTENT_ITEM_TYPE) + ", " + String.format(first, Email.CONTENT_ITEM_TYPE) + ") AS display_name, "
                + "'0r' || r._id AS lookup, CASE WHEN " + photo + " THEN " + uri + " || '/display_photo' END AS photo_uri, "
                + "CASE WHEN " + photo + " THEN " + uri + " || '/photo' END AS photo_thumb_uri, "
                + "EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number "
                + "FROM raw_contacts r");
        db.execSQL("CREATE VIEW view_raw_contacts AS SELECT r._id AS _id, r._id AS contact_id, account_name, account_type, "
                + "display_name, 0 AS deleted FROM raw_contacts r JOIN view_contacts c ON c._id = r._id");
        db.execSQL("CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id, display_name, lookup, photo_uri, "
                + "photo_thumb_uri, has_phone_number FROM data d JOIN view_contacts c ON c._id = d.raw_contact_id");
        db.execSQL("CREATE VIEW view_phones AS SELECT * FROM view_data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        db.execSQL("CREATE VIEW view_emails AS SELECT * FROM view_data WHERE mimetype = '" + Email.CONTENT_ITEM_TYPE + "'");
        db.execSQL("CREATE VIEW view_phone_lookup AS SELECT _id AS data_id, contact_id AS _id, display_name, lookup, photo_uri, "
                + "photo_thumb_uri, data1 AS number, data2 AS type, data3 AS label FROM view_phones");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        // Only the views can be queried: the photo URIs, which Android's contacts provider also
        // answers as queries, throw here and are served only through openFile.
        if (match < CONTACTS || match > PHONE_LOOKUP)
            throw new IllegalArgumentException("Unknown URI " + uri);
        if (match == PHONE_LOOKUP) {
            // Numbers match as the phone matches them: formatting and a leading country code are ignored.
            String number = uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : "";
            ArrayList<String> ids = new ArrayList<>();
            try (Cursor c = db.rawQuery("SELECT _id, data1 FROM view_phones", null)) {
                while (c.moveToNext())
                    if (PhoneNumberUtils.compare(c.getString(1), number))
                        ids.add(c.getString(0));
            }
            String in = "data_id IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
            selection = selection == null ? in : in + " AND (" + selection + ")";
            if (selectionArgs != null)
                ids.addAll(Arrays.asList(selectionArgs));
            selectionArgs = ids.toArray(new String[0]);
        }
        Cursor cursor = db.query(VIEWS[match], projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != RAW_CONTACTS && match != DATA)
            throw new IllegalArgumentException("Unknown URI " + uri);
        long id = db.insertOrThrow(match == RAW_CONTACTS ? "raw_contacts" : "data", null, values);
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only data URIs can be updated here, while Android's provider also updates raw contacts
        // and contacts.
        if (MATCHER.match(uri) != DATA)
            throw new IllegalArgumentException("Unknown URI " + uri);
        int count = db.update("data", values, within("view_data", selection), selectionArgs);
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match != RAW_CONTACTS && match != DATA)
            throw new IllegalArgumentException("Unknown URI " + uri);
        int count;
        // Rows always go at once here, while Android's provider only marks a raw contact of an
        // account as deleted when the caller is not its sync adapter.
        if (match == RAW_CONTACTS) {
            // A raw contact goes with all its data rows.
            db.delete("data", "raw_contact_id IN (SELECT _id FROM view_raw_contacts WHERE " + (selection == null ? "1" : selection) + ")", selectionArgs);
            count = db.delete("raw_contacts", within("view_raw_contacts", selection), selectionArgs);
        } else {
            count = db.delete("data", within("view_data", selection), selectionArgs);
        }
        changed();
        return count;
    }

    /** A selection written against a view's columns, as a WHERE on the table under it. */
    private static String within(String view, String selection) {
        return "_id IN (SELECT _id FROM " + view + " WHERE " + (selection == null ? "1" : selection) + ")";
    }

    /** A batch runs in one transaction and tells of its changes once, at the end. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        inBatch = true;
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
            inBatch = false;
            changed();
        }
    }

    /**
     * The phone tells the authority URI, which reaches every observer under it. Robolectric reaches
     * only observers of the URI told and of its ancestors that watch descendants, so the deepest URI
     * the app watches (phones, without descendants) is told: it reaches that observer and the
     * cursors, which watch the authority.
     */
    private void changed() {
        if (!inBatch)
            getContext().getContentResolver().notifyChange(Phone.CONTENT_URI, null);
    }

    /** The contact's photo, as the JPEG bytes stored in its photo row. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != PHOTO)
            throw new FileNotFoundException(uri.toString());
        String contactId = uri.getPathSegments().get(1);
        byte[] bytes = null;
        try (Cursor c = db.rawQuery("SELECT data15 FROM view_data WHERE contact_id = ? AND mimetype = ? "
                + "ORDER BY is_super_primary DESC, _id LIMIT 1", new String[]{contactId, Photo.CONTENT_ITEM_TYPE})) {
            if (c.moveToFirst())
                bytes = c.getBlob(0);
        }
        if (bytes == null)
            throw new FileNotFoundException(uri.toString());
        File file = new File(getContext().getCacheDir(), "contact_photo_" + contactId);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, where Android's provider answers the MIME type of each URI.
        return null;
    }
}
