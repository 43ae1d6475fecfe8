package ge.lemondo.myphone.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.util.SparseIntArray;

import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.utils.LMDErrObject;
import ge.lemondo.myphone.utils.LMDStringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wraps the single SQLite handle for the bundled database. The database file is copied once
 * from the app assets into the internal files directory, then opened read-write. Callers must
 * close every cursor or statement they get back.
 */
public class LMDDBHelper {

    private static final String LOGTAG = LMDDBHelper.class.getCanonicalName();

    private static final String DB_PATH = "/db/";
    private static final String DB_NAME = "myphone.sqlite";

    private String dbFullPath;
    private SQLiteDatabase db;

    private boolean isConnectionOpened;
    private boolean isInitialized;
    LMDErrObject lastError;
    private long lastInsertRowId;

    private static LMDDBHelper instance;

    private static LMDDBHelper newInstance() {
        LMDDBHelper helper = new LMDDBHelper();
        helper.initDb();

        return helper;
    }

    private void initDb() {
        db = initialize(DB_NAME);
    }

    public static LMDDBHelper getInstance() {
        return getInstance(false);
    }

    /**
     * Returns singleton instance of LMDDBHelper class, which gives you access to
     * default application DB
     *
     * @param reopen if true, the existing instance is closed and a new one is created
     * @return LMDDBHelper instance
     */
    public static LMDDBHelper getInstance(boolean reopen) {
        LMDErrObject error = LMDErrObject.error(-1, null, null);

        // Create instance
        if (instance == null || reopen) {

            if (instance != null) {
                instance.closeConnection(error); // close prev connection
                // -1 is the "no error" code this class uses. Any other code means the callee
                // filled in the error.
                if (error != null && error.getCode() != -1) {
                    Log.e(LOGTAG, String.format("Failed to close database connection: %s", error.getMessage()));
                }
            }

            instance = newInstance();


            if (instance.db != null) {
                if (!instance.db.isOpen()) {
                    error = LMDErrObject.error(-1, null, null);
                    instance.openConnection(error);
                    if (error != null && error.getCode() != -1) {
                        Log.e(LOGTAG, "Connection was opened, path: %s" + " " + error.getMessage());
                    }
                }
            } else {
                // If the asset copy failed, there is no handle. Resetting to null makes this call
                // return null and the next call try the install again.
                instance = null;
            }
        }


        return instance;

    }


    /**
     * Initializes instance of LMDDBHelper class with DB found on relative path
     * in application sandbox
     *
     * @param databaseName - database file name
     * @return opened database, or null if the database file could not be installed
     */
    private SQLiteDatabase initialize(String databaseName) {
        String dbRelativePath = DB_PATH.concat(databaseName);
        SQLiteDatabase database = null;

        LMDErrObject error;
        this.dbFullPath = documentDirectoryPath().concat(dbRelativePath);

        // The asset is copied only when no regular file is at the path yet. An existing database,
        // with its data, is never overwritten here. For example, the full path is the files
        // directory followed by "/db/myphone.sqlite".
        if (!localFileExists(dbRelativePath)) {

            error = LMDErrObject.error(-1, null, null);
            if (!installPackageFile(databaseName, dbRelativePath, error)) {
                Log.e(LOGTAG, String.format("Failed to initialize database: %s", databaseName));

                return database;
            }
        }
        this.isInitialized = true;
        // OPEN_READWRITE, with no create. A missing or unreadable file throws
        // SQLiteException.
        database = SQLiteDatabase.openDatabase(dbFullPath, null, SQLiteDatabase.OPEN_READWRITE);

        return database;
    }

    /**
     * Removes file from sandbox
     *
     * @param path sandbox relative path of file
     * @param error error object for error population
     * @return bool flag for operation success or failure
     */
    public boolean deleteLocalFile(String path, LMDErrObject error) {

        File file = new File(localFileAbsolutePath(path));
        Boolean retVal = file.delete();
        // delete also returns false when no file exists. The error object must be non-null,
        // because it is written to on failure.
        if (!retVal) {
            error.setCode(9005);
            error.setMessage("Could Not Delete File");
            error.setDescription(String.format("LMDFileManager, deleteLocalFile, self->fileManager attributesOfItemAtPath: %s",
                    localFileAbsolutePath(path)));
        }

        return retVal;
    }

    /**
     * Transforms resource in application bundle to local file in application sandbox
     *
     * @param bundleFile file name of resource in bundle bundle
     * @param path       relative FILE path in sandbox
     * @param error      error object for error population
     * @return bool value for operation success or failure
     */
    public boolean installPackageFile(String bundleFile, String path, LMDErrObject error) {

        // Validate input file path
        if (LMDStringUtils.IsNullOrBlank(bundleFile) || LMDStringUtils.IsNullOrBlank(path)) {
            Log.v(LOGTAG, String.format("Incorrect input parameters, bundleFile : %s, destination path : %s",
                    bundleFile, path));

            return false;
        }

        // If file already exists in application sandbox delete it
        if (this.localFileExists(path)) {
            // A failed delete is only logged. FileOutputStream truncates an existing file anyway.
            if (!this.deleteLocalFile(path, error)) {
                Log.v(LOGTAG, String.format("File exists, but it failed to remove, check if it is being used by another process, file path: %s",
                        path));
            }
        }

        String destinationPath = path;
        // Create folders first in the path
        if (destinationPath.contains("/")) {
            String directoryPath = LMDStringUtils.substringUpToLastOccurance(destinationPath, '/');
            String absolutePath = localFileAbsolutePath(directoryPath);

            // Compose If Doesnt Already Exist
            File folder = new File(absolutePath);

            if (!folder.exists()) {
                if (!folder.mkdirs()) {
                    error.setCode(9003);
                    error.setMessage("Failed To Create Directory");
                    error.setDescription(String.format("AMDCFileManager, installPackageFromBundle, createDirectoryAtPath -> %s",
                            destinationPath));

                    Log.e(LOGTAG, String.format("Package was not installed successfully, " + " %s", path));

                    return false;
                }
            }

        }

        // Make sure we have file path where to copy file
        String filePath = localFileAbsolutePath(destinationPath);

        // Open file
        FileOutputStream outputFileStream;
        try {
            outputFileStream = new FileOutputStream(filePath);

            // With 1KB buffer, open inputstream
            AssetManager assetManager = MyApplication.getInstance().getApplicationContext().getAssets();

            byte data[] = new byte[1024];
            InputStream in;
            in = assetManager.open(bundleFile);

            int length = -1;
            // read returns -1 at end of stream. It returns 0 only for a zero-length buffer, so > 0
            // ends the loop cleanly.
            while ((length = in.read(data)) > 0) {
                outputFileStream.write(data, 0, length);
            }
            outputFileStream.flush();

            // When everything is completed, close files
            outputFileStream.close();
            in.close();

        } catch (IOException e) {
            error.setCode(9002);
            error.setMessage("Failed To Copy File");
            error.setDescription(String.format("AMDCFileManager, installPackageFromBundle, copyItemAtPath: %s, bundleFile: %s",
                    destinationPath, bundleFile));


            Log.e(LOGTAG, String.format("Failed To Copy Item At -> %s", destinationPath));

            File fileToDelete = new File(filePath);
            // Removes the partly written file, so localFileExists does not later treat it as a
            // complete database.
            fileToDelete.delete();

            return false;
        }

        Log.i(LOGTAG, String.format("Package installed successfully,at %s", destinationPath));

        return true;
    }

    /**
     * Returns absolute path to documents directory
     *
     * @return string representation of absolute path
     */
    public String documentDirectoryPath() {
        return MyApplication.getInstance().getApplicationContext().getFilesDir().getAbsolutePath();
    }

    /**
     * Checks whether a regular file exists at the given sandbox relative path
     *
     * @param filePath - SandBox relative path
     * @return true if the file exists and is not a directory
     */
    public boolean localFileExists(String filePath) {
        boolean retVal;
        if (LMDStringUtils.IsNullOrBlank(filePath)) {
            retVal = false;
        } else {
            File file = new File(localFileAbsolutePath(filePath));

            // A directory at the path does not count as an existing file.
            if (file.exists() && !file.isDirectory()) {
                retVal = true;
            } else {
                retVal = false;
            }
        }

        return retVal;
    }

    /**
     * Creates absolute path by relative sandbox path
     *
     * @param relativePath - relative path in sandbox
     * @return string representation of absolute path
     */
    public String localFileAbsolutePath(String relativePath) {
        String documentsDirectory = MyApplication.getInstance().getApplicationContext().getFilesDir().getAbsolutePath();
        // A leading slash in relativePath produces two adjacent separators, which File treats as
        // one.
        return new StringBuilder(documentsDirectory).append(File.separator).append(relativePath).toString();
    }


    /**
     * Opens a new connection to the database file
     *
     * @param error - If not nil, the corresponding error will be populated
     * @return true if connection opened successfully
     */
    private boolean openConnection(LMDErrObject error) {
        boolean ret = false;

        if (db == null) {
            fireEventForNullDatabase();
        } else {
            try {
                // Replaces the current handle with a freshly opened one. This runs only while a
                // handle already exists.
                db = SQLiteDatabase.openDatabase(dbFullPath, null, SQLiteDatabase.OPEN_READWRITE);
                ret = true;
            } catch (SQLiteException e) {
                if (null == error) {
                    LMDErrObject.error(9102,
                            lmdLocalizedString("Database.Err.open", e.toString()),
                            getErrorDesc("openConnection", e));
                } else {
                    error.setCode(9102);
                    error.setMessage(lmdLocalizedString("Database.Err.open", e.toString()));
                    error.setDescription(getErrorDesc("openConnection", e));
                }

            }
        }

        return ret;
    }


    /**
     * Analog of objectiveC method NSLocalizedString
     *
     * @param identifier      name of the string resource
     * @param formatArguments arguments for the resource format string
     * @return localized, formatted string
     */
    public String lmdLocalizedString(String identifier, Object... formatArguments) {
        Context context = MyApplication.getInstance().getApplicationContext();

        Resources res = context.getResources();

        int stringId = res.getIdentifier(identifier, "string",
                context.getPackageName());

        // getIdentifier returns 0 for an unknown name, and getString then throws
        // Resources.NotFoundException. The arguments are applied as String.format arguments.
        return res.getString(stringId, formatArguments);
    }


    public boolean beginTransaction(LMDErrObject error) {
        boolean ret = false;

        if (db == null) {
            fireEventForNullDatabase();
        } else {
            try {
                db.beginTransaction();
                ret = true;
            } catch (Exception e) {
                if (null == error) {
                    LMDErrObject.error(9104,
                            lmdLocalizedString("Database.Err.transactionCreateFailed"),
                            getErrorDesc("beginTransaction", e));
                } else {
                    error.setCode(9104);
                    error.setMessage(lmdLocalizedString("Database.Err.transactionCreateFailed"));
                    error.setDescription(getErrorDesc("beginTransaction", e));

                }
            }

        }

        return ret;
    }

    public boolean commitTransaction(LMDErrObject error) {
        boolean ret = false;

        if (db == null) {
            fireEventForNullDatabase();
        } else {

            try {
                synchronized (this) {
                    // The transaction must be marked successful before endTransaction. Ending it
                    // unmarked rolls it back.
                    db.setTransactionSuccessful();
                    db.endTransaction();

                    ret = true;
                }
            } catch (Exception e) {
                if (null == error) {
                    LMDErrObject.error(9105,
                            lmdLocalizedString("Database.Err.transactionCommitFailed"),
                            getErrorDesc("commitTransaction", e));
                } else {
                    error.setCode(9105);
                    error.setMessage(lmdLocalizedString("Database.Err.transactionCommitFailed"));
                    error.setDescription(getErrorDesc("commitTransaction", e));
                }
            }


        }

        return ret;
    }

    public boolean rollbackTransaction(LMDErrObject error) {
        boolean ret = false;

        if (db == null) {
            fireEventForNullDatabase();
        } else {
            try {
                synchronized (this) {
                    // Ends the transaction without marking it successful, so SQLite rolls it back.
                    db.endTransaction();

                    ret = true;
                }
            } catch (Exception e) {

                if (null == error) {
                    LMDErrObject.error(9106,
                            lmdLocalizedString("Database.Err.transactionRollbackFailed"),
                            getErrorDesc("rollbackTransaction", e));
                } else {
                    error.setCode(9106);
                    error.setMessage(lmdLocalizedString("Database.Err.transactionRollbackFailed"));
                    error.setDescription(getErrorDesc("rollbackTransaction", e));

                }
            }
        }

        return ret;
    }

    /**
     * Rawly executes given SQL query, on default DB
     *
     * @param queryStr - SQL statement for execution
     * @return result of query execution SQLiteCursor object
     */
    public SQLiteCursor executeQuery(String queryStr) {
        // The caller owns the returned cursor and must close it.
        return (SQLiteCursor) db.rawQuery(queryStr, null);
    }

    /**
     * Rawly executes given SQL query and returns collection of result rows
     *
     * @param queryStr - SQL statement for execution
     * @return List results
     */
    public List<Map<String, Object>> execQuery(String queryStr) {

        return populateReturnListFromCursor((SQLiteCursor) db.rawQuery(queryStr, null));
    }

    /**
     * Executes query with argument list to prevent SQL injection
     *
     * @param queryStr  - SQL statemnt in form of
     * @param arguments - List of argument objects
     * @return SQLiteCursor object with SQL statement Execution
     */
    public SQLiteCursor executeQuery(String queryStr, List<Object> arguments) {
        String[] argArr;
        final int count;

        if (arguments == null) {
            count = 0;
        } else {
            count = arguments.size();
        }

        argArr = new String[count];

        for (int i = 0; i < argArr.length; i++) {
            // Every argument is bound as its toString() text, so a null element throws. A null
            // list means no bindings.
            argArr[i] = arguments.get(i).toString();
        }

        return (SQLiteCursor) db.rawQuery(queryStr, argArr);
    }


    /**
     * Executes query with argument list to prevent SQL injection
     *
     * @param queryStr  - SQL statemnt in form of
     * @param arguments - List of argument objects
     * @return list of result rows
     */
    public List<Map<String, Object>> execQuery(String queryStr, List<Object> arguments) {
        String[] argArr;

        final int count;

        if (arguments == null) {
            count = 0;
        } else {
            count = arguments.size();
        }

        argArr = new String[count];

        for (int i = 0; i < count; i++) {
            argArr[i] = arguments.get(i).toString();
        }

        return populateReturnListFromCursor((SQLiteCursor) db.rawQuery(queryStr, argArr));
    }

    public SQLiteCursor executeQuery(String queryStr, List<String> argumentOrder, HashMap<String, Object> arguments) {
        // argumentOrder gives the value for each ? placeholder in order. Every name in it must be
        // a key in arguments, or toString() throws on null.
        String[] argArr = argumentOrder.toArray(new String[argumentOrder.size()]);

        // Replace each argument name with its value from the map
        for (int i = 0; i < argArr.length; i++) {
            argArr[i] = arguments.get(argArr[i]).toString();
        }

        return (SQLiteCursor) db.rawQuery(queryStr, argArr);
    }

    public boolean executeUpdate(String table, HashMap<String, Object> arguments, HashMap<String, Object> whereArguments) {
        int affectedRows;

        final String[] whereArgumentsArray;
        final String whereClause;

        // Gather where arguments for statement
        whereArgumentsArray = new String[whereArguments.size()];
        // An empty map gives an empty where clause, and SQLiteDatabase.update then changes every
        // row in the table.
        whereClause = constructWhereClause(whereArguments, whereArgumentsArray);

        // Gater values to update
        final ContentValues fieldValuesToUpdate = constructContentValuesFromMap(arguments);
        String tableName = "`" + table + "`";
        affectedRows = db.update(tableName, fieldValuesToUpdate, whereClause, whereArgumentsArray);

        return affectedRows > 0;
    }

    public boolean executeUpdate(String table, HashMap<String, Object> arguments) {
        int affectedRows;

        // Gater values to update
        final ContentValues fieldValuesToUpdate = constructContentValuesFromMap(arguments);
        String tableName = "`" + table + "`";
        // No where clause, so every row in the table is updated.
        affectedRows = db.update(tableName, fieldValuesToUpdate, null, null);

        return affectedRows > 0;
    }

    public boolean executeUpdate(String table, HashMap<String, Object> arguments, String searchSpec) {
        int affectedRows;

        // Gater values to update
        final ContentValues fieldValuesToUpdate = constructContentValuesFromMap(arguments);
        String tableName = "`" + table + "`";
        // searchSpec is used as given with no bind arguments, so it must not contain ?
        // placeholders.
        affectedRows = db.update(tableName, fieldValuesToUpdate, searchSpec, null);

        return affectedRows > 0;
    }

    /**
     * Executes update in all table rows if has where arguments are satisfied
     *
     * @param table          - Table name
     * @param arguments      - Map of column/values to update
     * @param searchSpec     - Where clause ('id' = ? AND 'name' = ?)
     * @param searchSpecArgs - where arguments ([2, 'bem'])
     * @return true if at least one row was updated
     */
    public boolean executeUpdate(String table, HashMap<String, Object> arguments, String searchSpec, String[] searchSpecArgs) {
        int affectedRows;

        // Gater values to update
        final ContentValues fieldValuesToUpdate = constructContentValuesFromMap(arguments);
        String tableName = "`" + table + "`";
        affectedRows = db.update(tableName, fieldValuesToUpdate, searchSpec, searchSpecArgs);

        return affectedRows > 0;
    }

    public int executeDelete(String table, HashMap<String, Object> whereArguments) {
        int affectedRows;
        final String whereClause;
        final String[] whereArgumentsArray;

        whereArgumentsArray = new String[whereArguments.size()];
        // An empty map gives an empty where clause, so every row is deleted.
        whereClause = constructWhereClause(whereArguments, whereArgumentsArray);

        String tableName = "`" + table + "`";
        affectedRows = db.delete(tableName, whereClause, whereArgumentsArray);

        return affectedRows;
    }

    public int executeDelete(String table, String searchSpec) {

        int affectedRows;
        String tableName = "`" + table + "`";
        affectedRows = db.delete(tableName, searchSpec, null);

        return affectedRows;
    }

    /**
     * Executes multy value insert statement to given table
     *
     * @param table     - name of destination table
     * @param arguments - map of fields and values
     * @return return id of inserted row
     */
    public long executeInsert(String table, Map<String, Object> arguments) {
        long id = 0;

        try {
            final ContentValues insertVals = constructContentValuesFromMap(arguments);
            String tableName = "`" + table + "`";

            id = db.insertOrThrow(tableName, null, insertVals);

            lastInsertRowId = id;
        } catch (Exception e) {
            // A read-only database gives 0 and leaves lastError as it was. Other failures also
            // give 0 but record error 9108. lastInsertRowId changes only on success, and a later
            // successful insert does not clear lastError.
            if (e instanceof SQLiteReadOnlyDatabaseException) {
                id = 0;
            } else {
                lastError = LMDErrObject.error(9108, "Database insert failed", e.toString());
            }
        }

        return id;
    }

    /**
     * Closes connection to the database
     *
     * @param error if not null, operation status will be reported
     * @return true on success
     */
    public boolean closeConnection(LMDErrObject error) {
        boolean ret = true;

        if (db == null) {
            fireEventForNullDatabase();
            ret = false;
        } else {
            // Returns false only when there is no handle. The closed handle stays referenced, so
            // getInstance(true) is needed to reopen it.
            db.close();
            fireDBClosedEvent();
        }

        return ret;
    }


    /**
     * Indicates if connection to database is opened
     *
     * @return boolean value
     */
    public boolean isConnectionOpen() {
        return this.isConnectionOpened;

    }

    /**
     * Indicates if connection to database is initialized
     *
     * @return boolean value
     */
    public boolean isDatabaseInitialized() {
        return this.isInitialized;
    }

    /**
     * Returns last operation's error code
     *
     * @return integer representation of error code
     */
    public int getLastErrorCode() {
        // 0 means no error has been recorded.
        return lastError == null ? 0 : lastError.getCode();
    }

    /**
     * Returns last operation's error description
     *
     * @return string representation of error description
     */
    public String getLastErrorStr() {
        return lastError == null ? null : lastError.getDescription();
    }

    /**
     * Returns last inserted row id
     *
     * @return id of last inserted row
     */
    public long lastInsertRowId() {
        return this.lastInsertRowId;
    }

    /**
     * SQL statement caching switch; currently has no effect
     *
     * @param bCache cache boolean flag
     */
    public void cacheSqlStatements(boolean bCache) {
    }

    /**
     * Events generator
     */
    void fireDBClosedEvent() {
    }

    public int changes() {
        return -1;
    }

    /**
     * Events generator
     */
    private void fireEventForNullDatabase() {
        return;
    }

    /**
     * Events generator
     */
    private void fireEventForDBOperationFail(String eventName, LMDErrObject error) {
    }

    /**
     * Converts the rows of the given cursor into a list of column/value maps
     *
     * @param cursor SQLite statement execution result
     * @return <code>List<Map<Sting, Object>></Map></code> of statement results, or null if there are no rows
     */

    private List<Map<String, Object>> populateReturnListFromCursor(SQLiteCursor cursor) {
        List<Map<String, Object>> parsedList;
        parsedList = null;

        // A null or empty cursor gives null, not an empty list, so callers must check for null.
        // Reading starts from the cursor's current position, and the cursor is closed at the end.
        if (cursor != null && cursor.getCount() != 0) {
            String[] columnNames = cursor.getColumnNames();
            int columnNamesSize;

            columnNamesSize = columnNames.length;

            parsedList = new ArrayList<Map<String, Object>>(columnNamesSize);

            final SparseIntArray cache = new SparseIntArray();

            final int[] indices;

            indices = new int[columnNamesSize];

            for (int i = 0; i < columnNamesSize; i++) {
                indices[i] = cursor.getColumnIndex(columnNames[i]);
                cache.put(indices[i], Cursor.FIELD_TYPE_NULL);
            }

            while (cursor.moveToNext()) {

                Map<String, Object> row = new HashMap<String, Object>();

                for (int i = 0; i < columnNamesSize; i++) {
                    // A cached type of Cursor.FIELD_TYPE_NULL means no type is known yet. So a
                    // column's type comes from the first row where it is not null, and later rows
                    // are read with that type's getter. A column that is null in every row is
                    // checked again on each row.
                    if (cache.get(indices[i]) == Cursor.FIELD_TYPE_NULL) {
                        cache.put(indices[i], cursor.getType(indices[i]));
                    }
                    // Rows are keyed by column name, so two result columns with the same name end
                    // up as one map entry.
                    row.put(columnNames[i], getObjFromCursorRow(indices[i], cursor, cache.get(indices[i])));
                }
                parsedList.add(row);
            }
        }
        if (cursor != null)
            cursor.close();

        return parsedList;
    }


    private Object getObjFromCursorRow(int index, SQLiteCursor cursorRow, int type) {
        Object value;
        value = null;

        if (!cursorRow.isNull(index)) {
            // Only string, float and integer columns give a value. BLOB and NULL columns come back
            // as null; integers are Long and floats are Double.
            switch (type) {
                case Cursor.FIELD_TYPE_STRING: {
                    value = cursorRow.getString(index);
                    break;
                }
                case Cursor.FIELD_TYPE_FLOAT: {
                    value = cursorRow.getDouble(index);
                    break;
                }
                case Cursor.FIELD_TYPE_INTEGER: {
                    value = cursorRow.getLong(index);
                    break;
                }
            }
        }
        return value;
    }

    /**
     * Simple error description generator by for LMDDBHelper events
     *
     * @param method - method error is appeared in
     * @param e      - exception raised on action
     * @return string with formatted message
     */
    private String getErrorDesc(String method, Exception e) {
        return String.format("LMDDBHelper, %s, error message : %s", method, e.toString());
    }

    private String constructWhereClause(HashMap<String, Object> whereArgs, String[] whereValuesOutput) {

        final StringBuilder whereClause = new StringBuilder();

        final String[] columnNames = whereArgs.keySet().toArray(new String[whereArgs.size()]);

        for (int i = 0; i < columnNames.length; i++) {
            if (i > 0) {
                whereClause.append(" AND ");
            }

            // Each key becomes "key=?", joined with AND. Column names are not backtick-quoted
            // here, unlike table names and ContentValues keys. For {id=2, name="bem"} this gives
            // "id=? AND name=?" with {"2","bem"}, in HashMap key order.
            whereClause.append(columnNames[i]).append("=?");

            Object val = whereArgs.get(columnNames[i]);

            // The value goes to the same index as its placeholder, so whereValuesOutput must be
            // sized to whereArgs.size(). A null value is bound as "", which matches empty strings,
            // not NULL.
            whereValuesOutput[i] = val != null ? val.toString() : "";

        }

        return whereClause.toString();
    }

    private ContentValues constructContentValuesFromMap(Map<String, Object> valueMap) {
        ContentValues values;

        values = new ContentValues();

        Set<String> keys = valueMap.keySet();
        for (String key : keys) {

            Object val = valueMap.get(key);

            // Every key is backtick-quoted so reserved words work as column names. A Date is
            // stored as epoch milliseconds. Any type not listed here, including null, Float and
            // byte[], is stored as NULL.
            if (val instanceof String) {
                String columnName = "`" + key + "`";
                values.put(columnName, (String) val);
            } else if (val instanceof Integer) {
                String columnName = "`" + key + "`";
                values.put(columnName, (Integer) val);
            } else if (val instanceof Long) {
                String columnName = "`" + key + "`";
                values.put(columnName, (Long) val);
            } else if (val instanceof Date) {
                String columnName = "`" + key + "`";
                values.put(columnName, ((Date) val).getTime());
            } else if (val instanceof Boolean) {
                String columnName = "`" + key + "`";
                values.put(columnName, (Boolean) val);
            } else if (val instanceof Double) {
                String columnName = "`" + key + "`";
                values.put(columnName, (Double) val);
            } else {
                String columnName = "`" + key + "`";
                values.putNull(columnName);
            }
        }

        return values;
    }

    /**
     * Optimized execution of custom sql statements for executing CUD operations
     *
     * @param customQuerySqlStr mostly parameterized sql statement
     * @param values            List of object to bind to statements
     * @return long result for insert statement and amount of modified rows for Update Delete Statements
     */
    public long executeCustomCUD(String customQuerySqlStr, List<Object> values, boolean bDisableTransactions) {

        // The trimmed statement is compared case-insensitively over its first five characters. A
        // match goes to the insert path and returns a row id. Anything else goes to the
        // update/delete path and returns a count of affected rows.
        if (customQuerySqlStr.trim().regionMatches(true, 0, "insert", 0, 5)) {
            return executeCustomInsert(customQuerySqlStr, values, bDisableTransactions);
        } else {
            return executeCustomUpdateDelete(customQuerySqlStr, values, bDisableTransactions);
        }

    }

    private int executeCustomUpdateDelete(String customQuerySqlStr, List<Object> values, boolean bDisableTransactions) {
        final LMDErrObject error = LMDErrObject.emptyError();
        // The statement is compiled and bound before the transaction starts.
        final SQLiteStatement statement = db.compileStatement(customQuerySqlStr);
        final int result;

        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                Object val = values.get(i);

                bindArgs(statement, i + 1, val);
            }
        }

        try {
            // When bDisableTransactions is true, the caller is expected to own the surrounding
            // transaction.
            if (!bDisableTransactions) {
                beginTransaction(error);
            }

            result = statement.executeUpdateDelete();

            Log.i(LOGTAG, statement.toString());

            statement.close();

            if (!bDisableTransactions) {
                commitTransaction(error);
            }
        } catch (Exception e) {
            if (!bDisableTransactions) {
                rollbackTransaction(error);
            }
            // A failure returns -1, its statement closed too.
            statement.close();

            return -1;
        }

        return result;
    }

    private long executeCustomInsert(String customQuerySqlStr, List<Object> values, boolean bDisableTransactions) {
        final SQLiteStatement statement = db.compileStatement(customQuerySqlStr);
        final long result;

        // values must not be null here, unlike the update/delete path.
        for (int i = 0; i < values.size(); i++) {
            Object val = values.get(i);

            // SQLite bind indices start at 1
            bindArgs(statement, i + 1, val);

        }

        final LMDErrObject error = LMDErrObject.emptyError();

        try {
            if (!bDisableTransactions) {
                beginTransaction(error);
            }

            // executeInsert gives the new row id, or -1 if no row was inserted. An exception also
            // gives -1.
            result = statement.executeInsert();

            statement.close();

            if (!bDisableTransactions) {
                commitTransaction(error);
            }
        } catch (Exception e) {
            if (!bDisableTransactions) {
                rollbackTransaction(error);
            }
            statement.close();
            return -1;
        }

        return result;
    }


    public long executeCustomInsert(SQLiteStatement statement, boolean bDisableTransactions) {
        final long result;

        final LMDErrObject error = LMDErrObject.emptyError();

        try {

            if (!bDisableTransactions) {
                beginTransaction(error);
            }

            result = statement.executeInsert();
            // The statement is closed after a successful insert, so it cannot be reused
            // afterwards.
            statement.close();

            if (!bDisableTransactions) {
                commitTransaction(error);
            }
        } catch (Exception e) {
            if (!bDisableTransactions) {
                rollbackTransaction(error);
            }
            return -1;
        }

        return result;
    }

    /**
     * Executes given update or delete statement
     *
     * @param statement prepared sql statement
     * @return number of updated or deleted rows
     */
    public int executeCustomUpdateDelete(SQLiteStatement statement, boolean bDisableTransactions) {
        int result = 0;

        final LMDErrObject error = LMDErrObject.emptyError();

        try {
            if (!bDisableTransactions) {
                beginTransaction(error);
            }


            // The statement is not closed here, so the caller may rebind it and run it again. A
            // failure gives 0, not -1 as the list-based variant does.
            result = statement.executeUpdateDelete();

            if (!bDisableTransactions) {
                commitTransaction(error);
            }
        } catch (Exception e) {
            if (!bDisableTransactions) {
                rollbackTransaction(error);
            }
        }

        return result;
    }

    public SQLiteStatement compileSQLiteStatement(String statement) {
        // The caller owns the compiled statement and must close it.
        return db.compileStatement(statement);
    }

    public void executeSQL(String statement) {
        // Runs a statement that returns no rows. SQL errors are thrown to the caller.
        db.execSQL(statement);
    }

    /**
     * Bind indices are 1-based. A Date binds as epoch milliseconds and a Boolean as 1 or 0. Types
     * not listed here, such as Float or Short, leave the slot unbound.
     */
    private void bindArgs(SQLiteStatement statement, int i, Object val) {
        if (val == null) {
            statement.bindNull(i);
        } else if (val instanceof String) {
            statement.bindString(i, (String) val);
        } else if (val instanceof Double) {
            statement.bindDouble(i, (Double) val);
        } else if (val instanceof Long) {
            statement.bindLong(i, (Long) val);
        } else if (val instanceof Integer) {
            statement.bindLong(i, (Integer) val);
        } else if (val instanceof Date) {
            statement.bindLong(i, date2MilliSecs((Date) val));
        } else if (val instanceof Boolean) {
            if ((Boolean) val) {
                statement.bindLong(i, 1);
            } else {
                statement.bindLong(i, 0);
            }
        } else if (val instanceof byte[]) {
            statement.bindBlob(i, (byte[]) val);
        }
    }

    public String date2MilliSecStr(Date date) {
        // Epoch milliseconds as decimal text, the same value date2MilliSecs returns.
        return String.valueOf(date.getTime());
    }

    public long date2MilliSecs(Date date) {
        return date.getTime();
    }
}
