/*
 * Represents one call-log entry, stored through the recent-calls content provider at CONTENT_URI.
 * save fills the display name, photos, lookup key, contact id and phone label from the contacts
 * provider, then inserts the row and keeps the new id. update and delete address that row by id,
 * so save has to run first. update also moves the call into the group of the user's previous call
 * when the two match. getRecentCallFromCursor rebuilds an entry from a provider row, while the
 * static update and deleteAll act on every row with a given number or belonging to the current
 * user.
 */
package ge.lemondo.myphone.models;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import ge.lemondo.myphone.contentproviders.RecentCallsContentProvider;
import ge.lemondo.myphone.sip.SipCall;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecentCall {

    private long id;
    private String number;
    private int callType;
    private int duration;
    private Date date;
    private SipCall currentCall;
    private String thumbnailPhotoUri;
    private String photoUri;
    private String contactLookup = "";
    private String displayName;
    private long contactId = -1;
    private String phoneLabel;
    /**
     * Read from Credentials when the object is built, so it names the user signed in at that
     * moment. Rows are scoped per user by this column.
     */
    private String userName = Credentials.getInstance().getEmail();

    //table values
    public static final String CALLS_TABLE = "RecentCalls";
    public static final String _ID = "_id";
    public static final String GROUP_ID = "group_id";
    public static final String NUMBER = "number";
    public static final String CALL_TYPE = "call_type";
    public static final String DURATION = "duration";
    public static final String DATE = "date";
    public static final String USER_NAME = "user_name";
    public static final String CONTACT_LOOKUP = "contact_lookup";
    public static final String CONTACT_ID = "contact_id";
    public static final String PHOTO_THUMBNAIL_URI = "photo_thumb_uri";
    public static final String PHOTO_URI = "photo_uri";
    public static final String DISPLAY_NAME = "display_name";
    public static final String PHONE_LABEL = "phone_label";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(RecentCallsContentProvider.CONTENT_URI, CALLS_TABLE);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Defaults to the construction day formatted as day/month/year, so calls fall into per-day
     * groups. update can replace it with an earlier call's group, and getRecentCallFromCursor
     * replaces it with the stored value.
     */
    private String groupId;
    /**
     * Expected to be a System.nanoTime() reading, and 0 means the call never started.
     */
    private long startCallingTimestamp;
    public RecentCall() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        groupId = dateFormat.format(new Date());

    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }


    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDate(long milliseconds) {
        date = new Date(milliseconds);
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Whole seconds since startCallingTimestamp, truncated toward zero. For example, a difference
     * of 2,700,000,000 ns gives 2.7 and so 2. The difference is only meaningful if the timestamp
     * came from System.nanoTime.
     */
    public void setDuration() {
        if (startCallingTimestamp != 0)
            duration = (int) ((System.nanoTime() - startCallingTimestamp) / 1000000000.0);
        else
            duration = 0;
    }

    public String getContactLookup() {
        return contactLookup;
    }

    public void setContactLookup(String contactLookup) {
        this.contactLookup = contactLookup;
    }

    public String getThumbnailPhotoUri() {
        return thumbnailPhotoUri;
    }

    public void setThumbnailPhotoUri(String thumbnailPhotoUri) {
        this.thumbnailPhotoUri = thumbnailPhotoUri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public SipCall getCurrentCall() {
        return currentCall;
    }

    public void setCurrentCall(SipCall currentCall) {
        this.currentCall = currentCall;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public long getStartCallingTimestamp() {
        return startCallingTimestamp;
    }

    public void setStartCallingTimestamp(long startCallingTimestamp) {
        this.startCallingTimestamp = startCallingTimestamp;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getPhoneLabel() {
        return phoneLabel;
    }

    public void setPhoneLabel(String phoneLabel) {
        this.phoneLabel = phoneLabel;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    private boolean permissionGranted(Context context) {
        int hasReadContactsPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        if (hasReadContactsPermission == PackageManager.PERMISSION_GRANTED)
            return true;
        return false;

    }


    /**
     * Inserts this call as a new row and keeps the returned id. date and number must be set,
     * because both are dereferenced. The contacts lookup runs only when contactLookup is empty and
     * READ_CONTACTS is granted. Otherwise the name becomes the number, and the other contact
     * fields keep their current values.
     */
    public void save(Context context) {
        ContentValues values = new ContentValues();
        values.put(NUMBER, number);
        values.put(CALL_TYPE, callType);
        values.put(DATE, date.getTime());
        values.put(DURATION, duration);
        values.put(USER_NAME, userName);

      // Drop the "32" prefix when the remainder is a known myphone number
      if (number.length() == 9 && number.startsWith("32")){
          String phone  =  number.substring(2);
          if (MyApplication.getInstance().getMyphonePhonesString().contains(phone)) {
              number = phone;
              values.put(NUMBER, number);
          }
      }
        // Reset before the lookup so the number is the name whenever no contact matches.
        displayName = number;

        if (TextUtils.isEmpty(contactLookup) && permissionGranted(context)) {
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

            Cursor cursor  = context.getContentResolver().query(uri,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()){
                    displayName  = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    thumbnailPhotoUri  = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
                    photoUri  = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                    // getInt narrows the contact id to int before it goes into the long field.
                    contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                    contactLookup =cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
                    int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup.TYPE));
                    // getTypeLabel returns the supplied "Custom" text for the custom type. Only
                    // then is the contact's own LABEL used, and only when that label is not empty.
                    phoneLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type,
                            "Custom").toString();

                    if (phoneLabel.equals("Custom") && !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LABEL))))
                        phoneLabel =  cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LABEL));

                }
                cursor.close();
            } else {
                // Fallback when the first query finds nothing and the number is a known myphone
                // number. The value from Utils.getKeyByValue on the mobile list is looked up
                // instead, and this path sets no phone label.
                if (MyApplication.getInstance().getMyphonePhonesString().contains(number)) {
                    String phoneNumber = Utils.getKeyByValue(number, MyApplication.getInstance().getMyphoneMobileList());
                    uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(phoneNumber));

                    projection = new String[]{
                            ContactsContract.PhoneLookup.DISPLAY_NAME,
                            ContactsContract.PhoneLookup.PHOTO_URI,
                            ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
                            ContactsContract.PhoneLookup.LOOKUP_KEY,
                            ContactsContract.PhoneLookup._ID
                    };

                    cursor = MyApplication.getInstance().getContentResolver().query(uri,
                            projection,
                            selection,
                            selectionArgs,
                            sortOrder);
                    if (cursor != null && cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                            photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                            thumbnailPhotoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
                            contactLookup = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
                            contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                        }
                        cursor.close();
                    }
                }
            }
        }


        // Contact fields are put after the lookup so the row carries its result.
        values.put(GROUP_ID, groupId);
        values.put(DISPLAY_NAME, displayName);
        values.put(PHOTO_THUMBNAIL_URI, thumbnailPhotoUri);
        values.put(PHOTO_URI, photoUri);
        values.put(CONTACT_LOOKUP, contactLookup);
        values.put(PHONE_LABEL, phoneLabel);
        values.put(CONTACT_ID, contactId);

        Uri uri = context.getContentResolver().insert(CONTENT_URI, values);
        // parseId reads the trailing id segment of the URI returned by insert. delete and update
        // depend on this id.
        id = ContentUris.parseId(uri);
    }

    /**
     * Removes only the row with this id. Before save or setId the id is 0.
     */
    public void delete(Context context){
        context.getContentResolver().delete(CONTENT_URI,
                _ID + " = ?",
                new String[] { "" + id });
    }

    /**
     * Removes every row of the user signed in now, as read from Credentials, regardless of any
     * instance's userName.
     */
    public static void deleteAll(Context context){
        context.getContentResolver().delete(CONTENT_URI,
                USER_NAME + " = ?",
                new String[] { Credentials.getInstance().getEmail() });
    }


    /**
     * Rewrites this call's row by id after recomputing groupId. Only number, type, date, duration,
     * user, label and group are written; name, photos, lookup key and contact id are left as
     * stored.
     */
    public void update(Context context){
        ContentValues values = new ContentValues();
        values.put(NUMBER, number);
        values.put(CALL_TYPE, callType);
        values.put(DATE, date.getTime());
        values.put(DURATION, duration);
        values.put(USER_NAME, userName);
        values.put(PHONE_LABEL, phoneLabel);

        // Fetches the latest other row of the same user. "DATE DESC LIMIT 1" is passed as the sort
        // order, and the current row is excluded by id.
        Cursor cursor = context.getContentResolver().query(CONTENT_URI,new String[] { _ID,
                        GROUP_ID, NUMBER, CONTACT_LOOKUP, CONTACT_ID, CALL_TYPE },
                USER_NAME + "= ? AND " + _ID + " <> ?",
                new String[]{userName, "" + id}, DATE + " DESC LIMIT 1");

        if (cursor != null) {
            if (cursor.moveToNext()) {
                // These locals shadow the fields, so this.number and this.callType refer to the
                // current call.
                String number = cursor.getString(cursor.getColumnIndex(NUMBER));
                int callType = cursor.getInt(cursor.getColumnIndex(CALL_TYPE));
                String lookUp = cursor.getString(cursor.getColumnIndex(CONTACT_LOOKUP));
                // Join the previous call's group when it is the same contact or number
                // and both calls are of type 3 or both below 3
                if (contactLookup.equals(lookUp) && !TextUtils.isEmpty(contactLookup) || number.equals(this.number)) {
                    // For example, a previous call of type 1 and this call of type 2 share a
                    // group. A previous call of type 3 and this call of type 1 keep this call's
                    // own group. A number match alone is enough, while a lookup-key match needs a
                    // non-empty key.
                    if (callType == 3 && this.callType == 3 || callType < 3 && this.callType < 3)
                        groupId = cursor.getString(cursor.getColumnIndex(GROUP_ID));

                }
            }
            cursor.close();
        }
        values.put(GROUP_ID, groupId);

        context.getContentResolver().update(CONTENT_URI,
                values,
                _ID + " = ?",
                new String[] { "" + id });
    }

    /**
     * Sets columns on every row whose number matches, for all users. Each parameter has the form
     * "column:value" and is split at the first colon, so "display_name:Ann" sets display_name to
     * Ann. Values are stored as text, and a parameter without a colon makes substring throw.
     */
    public static void update(Context context,String number, String ...updateParam){
        ContentValues values = new ContentValues();
            for (String anUpdateParam : updateParam) {
                int index = anUpdateParam.indexOf(":");
                values.put(anUpdateParam.substring(0,index), anUpdateParam.substring(index + 1, anUpdateParam.length()));
            }
        context.getContentResolver().update(CONTENT_URI,
                values,
                NUMBER + " = ?",
                new String[] { number });

    }

    /**
     * Builds a RecentCall from the cursor's current row. The caller must position the cursor and
     * include every column read here. The constructor's group id and user name are replaced by the
     * row's values.
     */
    public static RecentCall getRecentCallFromCursor(Cursor cursor) {
        RecentCall newCall = new RecentCall();
        newCall.setId(cursor.getInt(cursor.getColumnIndex(_ID)));
        newCall.setGroupId(cursor.getString(cursor.getColumnIndex(GROUP_ID)));
        newCall.setNumber(cursor.getString(cursor.getColumnIndex(NUMBER)));
        newCall.setUserName(cursor.getString(cursor.getColumnIndex(USER_NAME)));
        newCall.setCallType(cursor.getInt(cursor.getColumnIndex(CALL_TYPE)));
        newCall.setDuration(cursor.getInt(cursor.getColumnIndex(DURATION)));
        newCall.setDate(cursor.getLong(cursor.getColumnIndex(DATE)));
        newCall.setContactLookup(cursor.getString(cursor.getColumnIndex(CONTACT_LOOKUP)));
        newCall.setDisplayName(cursor.getString(cursor.getColumnIndex(DISPLAY_NAME)));
        newCall.setPhoneLabel(cursor.getString(cursor.getColumnIndex(PHONE_LABEL)));
        // The contact id is read as int.
        newCall.setContactId(cursor.getInt(cursor.getColumnIndex(CONTACT_ID)));

        // Both SQL NULL and the text "null" become an empty thumbnail URI, while the photo URI is
        // copied as it is.
        if (cursor.isNull(cursor.getColumnIndex(PHOTO_THUMBNAIL_URI))
                || cursor.getString(cursor.getColumnIndex(PHOTO_THUMBNAIL_URI)).equals("null"))
            newCall.setThumbnailPhotoUri("");
        else
            newCall.setThumbnailPhotoUri(cursor.getString(cursor.getColumnIndex(PHOTO_THUMBNAIL_URI)));
        newCall.setPhotoUri(cursor.getString(cursor.getColumnIndex(PHOTO_URI)));

        return newCall;
    }
}
