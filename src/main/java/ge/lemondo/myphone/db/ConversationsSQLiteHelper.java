/*
 * Opens the conversation database and creates its single Conversations table on first open. When
 * the stored schema version is older than the declared one, it discards the table and its rows and
 * rebuilds it empty. SQLiteOpenHelper calls onCreate or onUpgrade itself when a database is first
 * requested, so callers only construct the helper and ask for a database.
 */
package ge.lemondo.myphone.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ConversationsSQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "myphone_conversation.db";
    /**
     * Raising this number makes the next open run onUpgrade, which deletes all stored
     * conversations.
     */
    private static final int DATABASE_VERSION = 2;

    // Database creation SQL statement
    private static final String DATABASE_CREATE =
            "CREATE TABLE IF NOT EXISTS Conversations(" +
            "_id INTEGER PRIMARY KEY, " +
            "from_user TEXT, " +
            "user_name TEXT, " +
                    "last_message TEXT, " +
            "create_date INTEGER, " +
            "last_message_date INTEGER, " +
            "is_sms INTEGER, " +
            "is_group INTEGER, " +
            "is_read INTEGER, " +
            "phone_numbers_string TEXT);";

    public ConversationsSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // IF NOT EXISTS lets this run without error even if a Conversations table is already
        // present.
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the existing table and recreates it on upgrade
        db.execSQL("DROP TABLE IF EXISTS Conversations");
        onCreate(db);
    }
}
