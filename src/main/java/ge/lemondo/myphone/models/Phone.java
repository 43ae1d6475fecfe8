/*
 * Phone model mapped to the Phones table, with contact details filled in from the Android contacts
 * provider. Instances are shared through the application's phone list: getPhoneByNumber and
 * getPhoneById search it, getPhoneByNumber adds a new Phone when none matches, and save adds a
 * Phone it inserts. save looks up the row by raw number, then createValues queries contacts and
 * writes the name, photos and contact id back into this object before they are stored, so the
 * Phone in memory and its row agree after saving.
 */
package ge.lemondo.myphone.models;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import ge.lemondo.myphone.db.LMDDBHelper;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Phone {

    /**
     * Column names of the Phones table. createValues fills every column except _ID, which comes
     * from the insert or from the row that save finds.
     */
    public static final String TABLE = "Phones";
    public static final String _ID = "_id";
    public static final String CONTACT_ID = "contact_id";
    public static final String NUMBER = "number";
    public static final String DISPLAY_NAME = "display_name";
    public static final String IS_MYPHONE = "is_myphone";
    public static final String CONVERSATION_ID = "conversation_id";
    public static final String PHOTO_THUMBNAIL_URI = "photo_thumbnail_uri";
    public static final String PHOTO_URI = "photo_uri";



    /**
     * Stays -1 until save sets it to the inserted or matched row id.
     */
    private long id = -1;
    private String displayName, number;
    /**
     * Stays -1 unless a contacts lookup in createValues finds a match.
     */
    private long contactId = -1;
    /**
     * Empty by default, so createValues stores "" rather than null when no contact matches. A
     * matched contact without a photo can still set these to null.
     */
    private String photoUri = "", photoThumbnailUri = "";
    private long conversationId;
    private boolean isMyphone;

    public boolean isMyphone() {
        return isMyphone;
    }

    public void setMyphone(boolean myphone) {
        isMyphone = myphone;
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getPhotoThumbnailUri() {
        return photoThumbnailUri;
    }

    public void setPhotoThumbnailUri(String photoThumbnailUri) {
        this.photoThumbnailUri = photoThumbnailUri;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns the stored number after Utils.parsePhoneNumber. getPhoneByNumber compares against
     * this form, while save and createValues use the raw stored number.
     */
    public String getNumber() {
        return Utils.parsePhoneNumber(number);
    }

    /**
     * Raw value exactly as passed to setNumber.
     */
    public String getNumberWithoutParsing(){
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    /**
     * Builds the column map for an insert or update. Besides reading fields, it queries contacts
     * by the raw number. On a match it overwrites displayName, photoUri, photoThumbnailUri and
     * contactId on this object, and the first row by display name ascending wins. Without a match
     * those fields keep their values, and an empty display name becomes the number.
     */
    private HashMap<String, Object> createValues() {

        HashMap<String, Object> values = new HashMap<>(4);

        values.put(NUMBER, number);
        values.put(CONVERSATION_ID, conversationId);
        // Stored as the integer 1 or 0.
        values.put(IS_MYPHONE, isMyphone ? 1 : 0);
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] projection = new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
                ContactsContract.PhoneLookup.PHOTO_URI,
                ContactsContract.PhoneLookup.LOOKUP_KEY,
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.LABEL,
                ContactsContract.PhoneLookup.TYPE,
        };
        String selection = null; //Rows to return
        String selectionArgs[] = null; //Args to select
        String sortOrder = ContactsContract.PhoneLookup.DISPLAY_NAME + " ASC";

        // Without READ_CONTACTS no contact is asked for, as in getPhoneByNumber.
        Cursor cursor  = ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ? null
                : MyApplication.getInstance().getContentResolver().query(uri,
                projection,
                selection,
                selectionArgs,
                sortOrder);

        // The fallback is set before the cursor is read, so a matched contact's name still
        // replaces it.
        if (TextUtils.isEmpty(displayName))
            displayName = number;


        if (cursor != null) {
            if (cursor.moveToFirst()){
                displayName  = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                photoUri  = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                photoThumbnailUri  = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
                // PhoneLookup._ID is the matched contact's id.
                contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));

            }
            cursor.close();
        }

        // Put after the lookup so the stored values carry any contact data just read.
        values.put(PHOTO_URI, photoUri);
        values.put(PHOTO_THUMBNAIL_URI, photoThumbnailUri);
        values.put(DISPLAY_NAME, displayName);
        values.put(CONTACT_ID, contactId);

        return values;
    }

    /**
     * Upserts by raw number. If a row exists, it is updated and its id is adopted. Otherwise a row
     * is inserted and this object is appended to the application's phone list, which happens only
     * on insert and only when it is not listed yet.
     */
    public void save() {
        LMDDBHelper db = LMDDBHelper.getInstance();
        // Escape single quotes so the number can't break out of the SQL literal
        String escapedNumber = number == null ? null : number.replace("'", "''");
        // Matches the stored raw number exactly. For example, a number a'b is written into the
        // query as 'a''b'.
        String sql = String.format("SELECT c.* FROM %s c WHERE c.%s = '%s' ", Phone.TABLE , Phone.NUMBER, escapedNumber);

        List<Map<String, Object>> results = LMDDBHelper.getInstance().execQuery(sql);

        if (results != null && results.size() != 0) {

            if (results.size() > 0) {
                Map<String, Object> objectMap = results.get(0);
                HashMap<String, Object> values = createValues();

                // Only the first matching row is updated. Its _id is read from the query result as
                // text and parsed into this.id.
                this.id = Long.valueOf(objectMap.get("_id").toString());
                HashMap<String, Object> whereArguments = new HashMap<String, Object>(1);
                whereArguments.put(_ID, id);
                db.executeUpdate(Phone.TABLE, values, whereArguments);
            }
        } else {
            HashMap<String, Object> values = createValues();
            // The value returned by executeInsert is taken as the new row id.
            id = db.executeInsert(Phone.TABLE, values);
            // A Phone from getPhoneByNumber is in the list already.
            if (!MyApplication.getInstance().getPhoneList().contains(this))
                MyApplication.getInstance().getPhoneList().add(this);

        }
    }

    /**
     * Returns the shared Phone whose parsed number equals the argument, creating and listing one
     * when none matches. Its display name is reset to the number on each call. It is then replaced
     * by a contact name when READ_CONTACTS is granted and a lookup finds one. Photo fields change
     * only on a match.
     */
    public static Phone getPhoneByNumber(String number) {
        Phone phone = null;

        for (int i = 0; i < MyApplication.getInstance().getPhoneList().size(); i++){
            if (MyApplication.getInstance().getPhoneList().get(i).getNumber().equals(number)){
                phone = MyApplication.getInstance().getPhoneList().get(i);
                break;
            }
        }

        if (phone == null){
            phone = new Phone();
            phone.setNumber(number);
            MyApplication.getInstance().getPhoneList().add(phone);
        }
        // The reset also runs for a Phone already listed, so a name set earlier is lost when no
        // contact matches now.
        phone.setDisplayName(number);

        int hasReadContactsPermission = ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.READ_CONTACTS);

        if (hasReadContactsPermission == PackageManager.PERMISSION_GRANTED) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            String[] projection = new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
            };
            String selection = null; //Rows to return
            String selectionArgs[] = null; //Args to select
            String sortOrder = ContactsContract.PhoneLookup.DISPLAY_NAME + " ASC";

            Cursor cursor  = MyApplication.getInstance().getContentResolver().query(uri,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder);


            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()){
                    phone.setDisplayName(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                    phone.setPhotoUri(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI)));
                    phone.setPhotoThumbnailUri(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI)));
                }

                cursor.close();
            } else {

                // Second attempt after the first query gives no cursor or no rows. The number is
                // passed through Utils.getKeyByValue with the application's myphone mobile list,
                // and that result is looked up instead.
                String phoneNumber = Utils.getKeyByValue(number, MyApplication.getInstance().getMyphoneMobileList());

                uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(phoneNumber));

                cursor  = MyApplication.getInstance().getContentResolver().query(uri,
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()){
                        phone.setDisplayName(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                        phone.setPhotoUri(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI)));
                        phone.setPhotoThumbnailUri(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI)));
                    }

                    cursor.close();
                }

            }
        }

        return phone;
    }

    /**
     * Linear search returning the first listed Phone with this id, or null. Phones never saved all
     * carry id -1.
     */
    public static Phone getPhoneById(long id) {
        Phone phone = null;

        for (int i = 0; i < MyApplication.getInstance().getPhoneList().size(); i++){
            if (MyApplication.getInstance().getPhoneList().get(i).getId() == id){
                phone = MyApplication.getInstance().getPhoneList().get(i);
                break;
            }
        }

        return phone;
    }

    /**
     * Copies the display name, contact id and main photo URI from another Phone, taking its number
     * in the parsed form from getNumber. The thumbnail, id, conversation id and myphone flag are
     * left unchanged.
     */
    public void fillPhone(Phone phone){
       displayName = phone.getDisplayName();
       number = phone.getNumber();
       contactId = phone.contactId;
       photoUri = phone.getPhotoUri();
    }
}
