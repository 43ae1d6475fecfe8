/*
 * Manages the on-device SQLite file that holds the RecentCalls table. Android's SQLiteOpenHelper
 * calls onCreate when the file has no schema yet, and onUpgrade when the stored version is lower
 * than DATABASE_VERSION. The upgrade path drops the table and rebuilds it, so no old rows are
 * carried forward.
 */
package ge.lemondo.myphone.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecentCallsSQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "myphone.db";
    /**
     * Raising this number makes the next open run onUpgrade, which wipes every stored recent call.
     */
    private static final int DATABASE_VERSION = 2;

    /*
    SQL Statement to create a new database.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS RecentCalls(" +
            "_id INTEGER PRIMARY KEY, " +
            "number TEXT, " +
            "user_name TEXT, " +
            "call_type INTEGER, " +
            "date INTEGER, " +
            "duration INTEGER, " +
            "display_name TEXT, " +
            "photo_thumb_uri TEXT, " +
            "photo_uri TEXT, " +
            "group_id TEXT, " +
            "phone_label TEXT, " +
            "contact_id INTEGER, " +
            "contact_lookup TEXT" +
            ");";

    // Constructor
    public RecentCallsSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The drop has to come before onCreate because the create statement uses IF NOT EXISTS and
        // would otherwise keep the old column layout.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS RecentCalls");
        onCreate(sqLiteDatabase);
    }

}
