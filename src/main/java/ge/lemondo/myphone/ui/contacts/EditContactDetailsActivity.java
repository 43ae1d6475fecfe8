/*
 * Shows one device contact from the Android contacts provider in an editable form and writes the
 * user's changes back in a single batch. onCreate reads the "_id" extra, where -1 means a new
 * contact, and starts five cursor loaders. onLoadFinished fills the name fields, the photo and
 * rows for phones, emails and websites, and stores each stored data row id in its row's tag.
 * Delete buttons queue provider operations in the shared ops list, and onDoneClick or
 * insertNewContact adds the rest and applies the list once. Blocking runs on a background task
 * that calls a remote API for each phone number and then flips the block button.
 */
package ge.lemondo.myphone.ui.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.Contact;
import ge.lemondo.myphone.models.ContactElement;
import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.models.Phone;
import ge.lemondo.myphone.retrofit.CommonApiInterface;
import ge.lemondo.myphone.retrofit.ServiceFactory;
import ge.lemondo.myphone.retrofit.responsemodels.ResBooleanResult;
import ge.lemondo.myphone.retrofit.responsemodels.ResGetBlockedPhoneList;
import ge.lemondo.myphone.retrofit.responsemodels.ResponseBaseModel;
import ge.lemondo.myphone.ui.common.activities.BaseActivity;
import ge.lemondo.myphone.ui.common.listeners.SpinnerInteractionListener;
import ge.lemondo.myphone.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Pattern;

import retrofit2.Call;

/**
 * One instance answers all five loaders. The loader id passed to initLoader or restartLoader picks
 * the branch in both onCreateLoader and onLoadFinished.
 */
public class EditContactDetailsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids. They only need to differ from each other, because they are used as the switch
     * keys when a loader is created and when its cursor comes back.
     */
    private static final int PHONE_LOADER_ID = 1;
    private static final int EMAIL_LOADER_ID = 2;
    private static final int CONTACTS_LOADER_ID = 3;
    private static final int WEB_SITE_LOADER_ID = 4;
    private static final int GET_RAW_CONTACT_ID = 5;

    /**
     * Phone columns for the phone loader. _ID becomes the second part of a row tag, and TYPE and
     * LABEL decide which spinner entry is shown.
     */
    private static final String[] PHONE_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
    };

    /**
     * Email columns. The loader reads the address through Email.DATA, which is the same column as
     * ADDRESS.
     */
    private static final String[] EMAIL_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Email._ID,
            ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.CommonDataKinds.Email.TYPE,
            ContactsContract.CommonDataKinds.Email.LABEL
    };
    /**
     * Columns for the contact itself. Only the display name and the full photo URI are read back
     * when the cursor arrives.
     */
    private static final String[] CONTACTS_PROJECTION = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_URI,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
            ContactsContract.Contacts.LOOKUP_KEY
    };

    /**
     * Website columns, queried on the generic Data table. The loader reads the URL back through
     * Data.DATA1, the column that Website.URL maps to.
     */
    private static final String[] WEB_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Website._ID,
            ContactsContract.CommonDataKinds.Website.URL,
            ContactsContract.CommonDataKinds.Website.TYPE,
            ContactsContract.CommonDataKinds.Website.LABEL
    };

    /**
     * Only _ID is read from this projection. It becomes the raw contact id used for new data rows
     * and for deletion.
     */
    private static final String[] RAW_CONTACT_PROJECTION = new String[]{
            ContactsContract.RawContacts._ID,
            ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY
    };
    /**
     * Request code for the image picker, matched again in onActivityResult.
     */
    private static final int PICK_PHOTO = 15;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private ImageView pictureImageView;
    private ImageView noPictureImageView;
    private LinearLayout phoneItemsLayout;
    private LinearLayout websiteItemsLayout;
    private LayoutInflater mInflater;
    private String[] phoneTypes;
    private String[] emailTypes;
    /**
     * The contact id from the intent, or -1 for a new contact. At -1 the Done button inserts a
     * whole new raw contact, and the delete and block actions do nothing.
     */
    private long _id;
    private LinearLayout mailItemsLayout;
    /**
     * Set by the contact loader when a photo URI exists and can be opened. On Done it chooses
     * between updating the existing photo row and inserting a new one.
     */
    boolean hasPhoto;
    private Contact contact;
    /**
     * Pending provider operations for the current contact. Delete buttons add to it at any time,
     * Done adds the rest and applies it, and onNewIntent empties it so edits for one contact never
     * reach another.
     */
    private ArrayList<ContentProviderOperation> ops;
    /**
     * The picture that Done will store. It is also filled from the existing photo when the contact
     * loads, so an untouched photo is written again. It is null after "remove", and Done then
     * deletes the photo rows.
     */
    private Bitmap selectedBitmap;
    private TextView blockTextView;
    /**
     * Drives the label of the block button after the phones load. Its exact meaning is set inside
     * the phone loop.
     */
    private boolean isBlockedUser;
    /**
     * True while the block task runs, so onBlockClick ignores taps until onPostExecute clears it.
     */
    boolean isBlockProcessing;
    int rowIndex;
    /**
     * Progress dialog owned by the block task. It is shown in onPreExecute and dismissed in
     * onPostExecute.
     */
    private ProgressDialog pd;
    AdapterView.OnItemSelectedListener phoneTypeSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String tag = (String) view.getTag();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contact_details);
        noPictureImageView = (ImageView) findViewById(R.id.edit_contact_details_no_picture_img);
        // getExtras() must not be null, so the intent has to carry extras. A missing "_id" extra
        // falls back to -1, which is the new-contact mode.
        _id = getIntent().getExtras().getLong("_id", -1);

        // The loaders read _id when they are created, so it must be set first. Their results
        // arrive later through onLoadFinished, which uses the views and the type arrays assigned
        // below.
        getLoaderManager().initLoader(CONTACTS_LOADER_ID, null, this);
        getLoaderManager().initLoader(PHONE_LOADER_ID, null, this);
        getLoaderManager().initLoader(EMAIL_LOADER_ID, null, this);
        getLoaderManager().initLoader(WEB_SITE_LOADER_ID, null, this);
        getLoaderManager().initLoader(GET_RAW_CONTACT_ID, null, this);

        // The batch starts empty. The contact model carries the id so later loaders can fill its
        // phone, email and website lists and its raw id.
        ops = new ArrayList<>();
        contact = new Contact();
        contact.setId(_id);
        firstNameEditText = (EditText) findViewById(R.id.edit_contact_details_first_name);
        lastNameEditText = (EditText) findViewById(R.id.edit_contact_details_last_name);
        blockTextView = (TextView) findViewById(R.id.edit_contact_details_block);
        phoneItemsLayout = (LinearLayout) findViewById(R.id.edit_contact_details_phone_items_layout);
        mailItemsLayout = (LinearLayout) findViewById(R.id.edit_contact_details_mail_items_layout);
        websiteItemsLayout = (LinearLayout) findViewById(R.id.edit_contact_details_website_items_layout);
        pictureImageView = (ImageView) findViewById(R.id.edit_contact_details_picture_img);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // phoneTypes and emailTypes are shared by every spinner adapter of their kind. Slot 0 is
        // rewritten at run time to hold a custom label.
        phoneTypes = getResources().getStringArray(R.array.phone_types);
        emailTypes = getResources().getStringArray(R.array.email_types);
        changeStatusBarColor();
    }

    /**
     * Colors the status bar only on API 21 and above. Drawing the system bar background has to be
     * enabled and translucent status cleared, or setStatusBarColor has no visible effect.
     */
    void changeStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Utils.getColor(this, R.color.green));
        }
    }

    /**
     * Reuses this activity for another contact. Every loader is restarted rather than inited, so
     * onCreateLoader runs again with the new _id instead of handing back cached cursors.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        _id = intent.getExtras().getLong("_id", -1);
        contact = new Contact();
        contact.setId(_id);
        getLoaderManager().restartLoader(CONTACTS_LOADER_ID, null, this);
        getLoaderManager().restartLoader(PHONE_LOADER_ID, null, this);
        getLoaderManager().restartLoader(EMAIL_LOADER_ID, null, this);
        getLoaderManager().restartLoader(WEB_SITE_LOADER_ID, null, this);
        getLoaderManager().restartLoader(GET_RAW_CONTACT_ID, null, this);
        // Operations queued for the previous contact are dropped so they cannot be applied to the
        // new one.
        ops.clear();
        // setIntent makes later getIntent() calls, such as the "PhoneNo" lookup in the phone
        // loader, read the new intent's extras.
        setIntent(intent);
    }

    /**
     * Handles only the image picker. A cancelled pick leaves picture and selectedBitmap unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PICK_PHOTO:
                if (resultCode == RESULT_OK) {
                    // An OK result without data is treated as "no picture" for display only.
                    // selectedBitmap is not cleared here.
                    if (data == null) {
                        noPictureImageView.setVisibility(View.VISIBLE);
                        pictureImageView.setVisibility(View.GONE);
                    } else
                        try {
                            Uri selectedPhotoUri = data.getData();
                            // The picked image is decoded through Utils with the argument 500 and
                            // then turned upright according to its stored orientation. The result
                            // replaces selectedBitmap.
                            selectedBitmap = Utils.decodeUri(this, selectedPhotoUri, 500);
                            selectedBitmap = Utils.rotateBitmap(selectedBitmap, Utils.getBitmapOrientation(this, selectedPhotoUri));
                            setPictureBitmap(selectedBitmap);
                            noPictureImageView.setVisibility(View.GONE);
                            pictureImageView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            noPictureImageView.setVisibility(View.VISIBLE);
                            pictureImageView.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                }
                break;
        }
    }

    /**
     * Scales the bitmap using the first value from Utils.getScreenSizes and keeps the scaled copy
     * in selectedBitmap. The image Done saves is therefore the scaled one, not the file as picked.
     */
    private void setPictureBitmap(Bitmap bitmap) {
        selectedBitmap = Utils.resizeBitmapByWidth(this, bitmap, Utils.getScreenSizes(this)[0]);
        pictureImageView.setImageBitmap(selectedBitmap);
    }


    /**
     * Leaves with RESULT_CANCELED. Queued operations in ops are never applied because applyBatch
     * is only called from the Done paths.
     */
    public void onFinished(View view) {
        setResult(RESULT_CANCELED);
        onBackPressed();
    }

    /**
     * Builds a full insert batch for a contact that does not exist yet. All data rows point at the
     * raw contact insert through a back reference, so they take the id it produces when the batch
     * runs.
     */
    private void insertNewContact() {
        try {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(this).getAccounts();
            int i = 0;
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches() && account.type.equals(getString(R.string.google_account_type_text))) {
                    break;
                }
                i++;
            }

            // The raw contact insert's position in ops, which the back references point to. With
            // an empty list it is 0 and the name row at index 1 references result 0. If two
            // operations were already queued it would be 2.
            int rawContactInsertIndex = ops.size();
            // A null account type and name create a raw contact stored only on the device, not
            // tied to any sync account.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstNameEditText.getText().toString().trim())
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastNameEditText.getText().toString().trim())
                    .build());
            // Every phone row on screen becomes one Phone data row, even when its trimmed text is
            // empty.
            for (int i1 = 0; i1 < phoneItemsLayout.getChildCount(); i1++) {
                String tag = (String) phoneItemsLayout.getChildAt(i1).getTag();
                View row = phoneItemsLayout.getChildAt(i1);
                // The spinner position is written directly as Phone.TYPE. This works only because
                // the type array follows the provider's numbering, with TYPE_CUSTOM at 0. New rows
                // default to position 1.
                int type = ((Spinner) row.findViewById(R.id.edit_contact_details_item_type)).getSelectedItemPosition();
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, ((EditText) row.findViewById(R.id.edit_contact_details_item_value)).getText().toString().trim())
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type);
                // For a custom type the label is the text now shown at position 0. That is either
                // "Custom" or a label typed into the custom dialog.
                if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                    builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, String.valueOf(((Spinner) row.findViewById(R.id.edit_contact_details_item_type)).getSelectedItem()));
                }
                ops.add(builder.build());
            }
            for (int j = 0; j < mailItemsLayout.getChildCount(); j++) {
                String tag = (String) mailItemsLayout.getChildAt(j).getTag();
                View row = mailItemsLayout.getChildAt(j);
                int type = ((Spinner) row.findViewById(R.id.edit_contact_details_item_type)).getSelectedItemPosition();
                // Emails follow the same rule as phones. The spinner position is the TYPE and slot
                // 0 supplies the custom label. The address is written through Email.DATA.
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, ((EditText) row.findViewById(R.id.edit_contact_details_item_value)).getText().toString().trim())
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type);
                if (type == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {
                    builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL, String.valueOf(((Spinner) row.findViewById(R.id.edit_contact_details_item_type)).getSelectedItem()));
                }
                ops.add(builder.build());
            }
            // Websites have no type spinner, so only the URL is written for each row.
            for (int n = 0; n < websiteItemsLayout.getChildCount(); n++) {
                String tag = (String) websiteItemsLayout.getChildAt(n).getTag();
                View row = websiteItemsLayout.getChildAt(n);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Website.URL, ((EditText) row.findViewById(R.id.edit_contact_details_item_value)).getText().toString().trim())
                        .build());
            }
            // A picture, either picked or loaded, is stored as JPEG bytes at quality 100 in a
            // Photo data row of the new raw contact.
            if (selectedBitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] photo = stream.toByteArray();
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo)
                        .build());
                stream.flush();
            }
            // The batch runs only here. The result and finish follow only if it returns normally.
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves edits to an existing contact by adding updates, inserts and photo changes to the
     * deletes already queued in ops, then applying all of them in one batch. With _id -1 it hands
     * over to insertNewContact.
     */
    public void onDoneClick(View view) {
        try {
            if (_id == -1) {
                insertNewContact();
                return;
            }
            // The selection covers every structured-name row with this contact id. If several raw
            // contacts make up the contact, all of their names get the same given and family name.
            ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                            new String[]{String.valueOf(_id), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstNameEditText.getText().toString().trim())
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastNameEditText.getText().toString().trim())
                    .build());
            for (int i = 0; i < phoneItemsLayout.getChildCount(); i++) {
                // A tag such as "3 42" gives tagParts[0] = "3", the row position, and
                // tagParts[1] = "42", the stored data row _ID. When the second part is "-1" the row
                // is new and is inserted; otherwise it is updated.
                String[] tagParts = ((String) phoneItemsLayout.getChildAt(i).getTag()).split(" ");
                View row = phoneItemsLayout.getChildAt(i);
                // As in insert mode, the spinner position is written straight into Phone.TYPE.
                int type = ((Spinner) row.findViewById(R.id.edit_contact_details_item_type)).getSelectedItemPosition();
                if (Integer.parseInt(tagParts[1]) == -1) {
                    // A new phone row is attached to the raw id found by the raw contact loader.
                    // That id is 0 when the loader found no raw contact or has not delivered yet.
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, contact.getRawId())
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                                    ((EditText) row.findViewById(R.id.edit_contact_details_item_value)).getText().toString().trim())
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type);
                    if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, String.valueOf(((Spinner) row.findViewById(R.id.edit_contact_details_item_type)).getSelectedItem()));
                    }
                    ops.add(builder.build());
                } else {
                    // An update is queued only if the tag's id matches a phone that the loader put
                    // in contact's list. One update is queued for each matching entry.
                    for (int m = 0; m < contact.getPhonesList().size(); m++) {
                        if (contact.getPhonesList().get(m).getId() == Integer.parseInt(tagParts[1])) {
                            // The update selects by data row _ID and by mimetype, so it can only
                            // touch that single phone row.
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(ContactsContract.Data._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                                            new String[]{tagParts[1], ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, ((EditText) row.findViewById(R.id.edit_contact_details_item_value)).getText().toString().trim())
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type);
                            if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                                builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, String.valueOf(((Spinner) row.findViewById(R.id.edit_contact_details_item_type)).getSelectedItem()));
                            }
                            ops.add(builder.build());
                        }
                    }
                }
            }
            // Email rows use the same tag scheme and the same insert-or-update choice as the phone
            // rows above.
            for (int k = 0; k < mailItemsLayout.getChildCount(); k++) {
                String[] tagParts = ((String) mailItemsLayout.getChildAt(k).getTag()).split(" ");
                View row = mailItemsLayout.getChildAt(k);
                int type = ((Spinner) row.findViewById(R.id.edit_contact_details_item_type)).getSelectedItemPosition();
                if (Integer.parseInt(tagParts[1]) == -1) {
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, contact.getRawId())
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, ((EditText) row.findViewById(R.id.edit_contact_details_item_value)).getText().toString().trim())
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type);
                    if (type == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {
                        builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL, String.valueOf(((Spinner) row.findViewById(R.id.edit_contact_details_item_type)).getSelectedItem()));
                    }
                    ops.add(builder.build());
                } else {
                    for (int n = 0; n < contact.getMailsList().size(); n++) {
                        if (contact.getMailsList().get(n).getId() == Integer.parseInt(tagParts[1])) {
                            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(ContactsContract.Data._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                                            new String[]{tagParts[1], ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE})
                                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, ((EditText) row.findViewById(R.id.edit_contact_details_item_value)).getText().toString().trim())
                                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type);
                            if (type == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {
                                builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL, String.valueOf(((Spinner) row.findViewById(R.id.edit_contact_details_item_type)).getSelectedItem()));
                            }
                            ops.add(builder.build());
                        }
                    }
                }
            }
            // Website rows use the same scheme without a type. The continue skips the lookup when
            // the row is new.
            for (int j = 0; j < websiteItemsLayout.getChildCount(); j++) {
                String[] tagParts = ((String) websiteItemsLayout.getChildAt(j).getTag()).split(" ");
                View row = websiteItemsLayout.getChildAt(j);
                if (Integer.parseInt(tagParts[1]) == -1) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, contact.getRawId())
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Website.URL, ((EditText) row.findViewById(R.id.edit_contact_details_item_value)).getText().toString().trim())
                            .build());
                    continue;
                }
                for (int m = 0; m < contact.getWebsiteList().size(); m++) {
                    if (contact.getWebsiteList().get(m).getId() == Integer.parseInt(tagParts[1])) {
                        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                .withSelection(ContactsContract.Data._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                                        new String[]{tagParts[1], ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE})
                                .withValue(ContactsContract.CommonDataKinds.Website.URL, ((EditText) row.findViewById(R.id.edit_contact_details_item_value)).getText().toString().trim())
                                .build());
                    }
                }
            }
            // The photo is handled in three ways. With a picture and an existing photo it updates
            // the contact's photo rows. With a picture and no photo it inserts a super-primary
            // photo row on the raw contact. With no picture it deletes the contact's photo rows.
            if (selectedBitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] photo = stream.toByteArray();
                if (hasPhoto) {
                    ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data.CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                                    new String[]{String.valueOf(_id), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE})
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo)
                            .build());
                } else {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, contact.getRawId())
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo)
                            .build());
                }
                stream.flush();
            } else {
                ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                        .withSelection(ContactsContract.Data.CONTACT_ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{String.valueOf(_id), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}).build());
            }
            // Deletes queued earlier by the row delete buttons run in the same batch as the
            // updates and inserts, in the order they were added.
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            setResult(RESULT_OK);
            finish();
        } catch (RemoteException | OperationApplicationException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds an empty website row. The row and its delete button get the same tag, made from the
     * current child count and -1. With two rows already present that is "2 -1", and Done turns it
     * into an insert.
     */
    public void onAddWebsiteClick(View view) {
        View layout = mInflater.inflate(R.layout.edit_contact_details_item_layout, null, false);
        layout.setTag("website");
        layout.findViewById(R.id.edit_contact_details_item_delete).setOnClickListener(onWebsiteDeleteClickListener);
        layout.findViewById(R.id.edit_contact_details_item_delete).setTag(websiteItemsLayout.getChildCount() + " -1");
        layout.setTag(websiteItemsLayout.getChildCount() + " -1");
        // Websites have no type, so the row's type spinner is hidden.
        layout.findViewById(R.id.edit_contact_details_item_type).setVisibility(View.GONE);
        websiteItemsLayout.addView(layout);
        ((EditText) layout.findViewById(R.id.edit_contact_details_item_value)).setRawInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.findViewById(R.id.edit_contact_details_item_value).requestFocus();
    }

    /**
     * Adds an empty email row tagged like the website rows. Its spinner gets a fresh adapter over
     * the shared emailTypes array and defaults to position 1.
     */
    public void onAddEmailClick(View view) {
        View layout = mInflater.inflate(R.layout.edit_contact_details_item_layout, null, false);
        layout.setTag("email");
        layout.findViewById(R.id.edit_contact_details_item_delete).setOnClickListener(onEmailDeleteClickListener);
        layout.findViewById(R.id.edit_contact_details_item_delete).setTag(mailItemsLayout.getChildCount() + " -1");
        layout.setTag(mailItemsLayout.getChildCount() + " -1");
        Spinner spinner = (Spinner) layout.findViewById(R.id.edit_contact_details_item_type);
        // Slot 0 of the shared array goes back to "Custom" before the adapter is built. This
        // spinner gets no SpinnerInteractionListener, so choosing position 0 here opens no label
        // dialog.
        emailTypes[0] = "Custom";
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, emailTypes);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setSelection(1);
        spinner.setTag(mailItemsLayout.getChildCount() + " -1");
        mailItemsLayout.addView(layout);
        ((EditText) layout.findViewById(R.id.edit_contact_details_item_value)).setRawInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.findViewById(R.id.edit_contact_details_item_value).requestFocus();
    }

    /**
     * Adds a phone row through addPhoneLayout and moves focus to its value field.
     */
    public void onAddPhoneClick(View view) {
        addPhoneLayout().findViewById(R.id.edit_contact_details_item_value).requestFocus();
    }

    /**
     * Offers three choices: "choose" on the negative button, "cancel" on the positive one, and
     * "remove" on the neutral one when the contact has a photo URI.
     */
    public void onPhotoChangeClick(View view) {


        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.choose_action)
                .setMessage(R.string.please_choose_or_remove_image)
                .setIcon(0)
                .setNegativeButton(R.string.choose, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Asks any app that can provide an image. The result comes back in
                        // onActivityResult under PICK_PHOTO.
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(intent, PICK_PHOTO);
                    }

                }).setPositiveButton(R.string.cancel, null)
                .setCancelable(false);
        if (contact.getPhotoUri() != null) {
            builder.setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {

                // Removal only clears selectedBitmap and swaps the views. The photo rows are
                // deleted when Done applies the batch.
                public void onClick(DialogInterface dialog, int whichButton) {
                    selectedBitmap = null;
                    noPictureImageView.setVisibility(View.VISIBLE);
                    pictureImageView.setVisibility(View.GONE);
                }
            });
        }
        builder.show();
    }

    /**
     * Builds a new phone row and adds it. The row, its delete button and its spinner all get the
     * tag "<child count> -1", so Done treats it as an insert and the delete listener can match it.
     */
    private View addPhoneLayout() {
        View layout = mInflater.inflate(R.layout.edit_contact_details_item_layout, null, false);
        layout.setTag("phone");
        layout.findViewById(R.id.edit_contact_details_item_delete).setOnClickListener(onPhoneDeleteClickListener);
        layout.findViewById(R.id.edit_contact_details_item_delete).setTag(phoneItemsLayout.getChildCount() + " -1");
        layout.setTag(phoneItemsLayout.getChildCount() + " -1");
        Spinner spinner = (Spinner) layout.findViewById(R.id.edit_contact_details_item_type);
        // Like the email rows, slot 0 is reset to "Custom" and position 1 is preselected. No
        // custom-label listener is attached to this spinner.
        phoneTypes[0] = "Custom";
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, phoneTypes);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setSelection(1);
        spinner.setTag(phoneItemsLayout.getChildCount() + " -1");
        phoneItemsLayout.addView(layout);
        ((EditText) layout.findViewById(R.id.edit_contact_details_item_value)).setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_CLASS_PHONE);
        return layout;
    }

    // Row tags have the form "<row index> <data row id>"; the id is -1 for rows not yet stored
    View.OnClickListener onPhoneDeleteClickListener = new View.OnClickListener() {
        // For a stored row (id not -1), a delete of that exact phone data row is queued in ops and
        // runs only when Done applies the batch. A row that was never saved is just removed from
        // the screen.
        @Override
        public void onClick(View v) {
            String tag = ((String) v.getTag());
            String[] tagParts = tag.split(" ");
            if (Integer.parseInt(tagParts[1]) != -1) {
                ops.add(ContentProviderOperation
                        .newDelete(ContactsContract.Data.CONTENT_URI)
                        .withSelection(ContactsContract.Data._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{tagParts[1], ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})
                        .build());
            }

            // The first child whose tag equals the button's tag is removed. This works because row
            // and button were given the same tag string.
            for (int i = 0; i < phoneItemsLayout.getChildCount(); i++) {
                if (tag.equals(phoneItemsLayout.getChildAt(i).getTag())) {
                    phoneItemsLayout.removeViewAt(i);
                    break;
                }
            }
        }
    };

    /**
     * Same as the phone delete listener, but it targets the email mimetype and the email rows.
     */
    View.OnClickListener onEmailDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = ((String) v.getTag());
            String[] tagParts = tag.split(" ");
            if (Integer.parseInt(tagParts[1]) != -1) {
                ops.add(ContentProviderOperation
                        .newDelete(ContactsContract.Data.CONTENT_URI)
                        .withSelection(ContactsContract.Data._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{tagParts[1], ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE})
                        .build());
            }
            for (int i = 0; i < mailItemsLayout.getChildCount(); i++) {
                if (tag.equals(mailItemsLayout.getChildAt(i).getTag())) {
                    mailItemsLayout.removeViewAt(i);
                    break;
                }
            }
        }
    };

    /**
     * Same as the phone delete listener, but it targets the website mimetype and the website rows.
     */
    View.OnClickListener onWebsiteDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = ((String) v.getTag());
            String[] tagParts = tag.split(" ");
            if (Integer.parseInt(tagParts[1]) != -1) {
                ops.add(ContentProviderOperation
                        .newDelete(ContactsContract.Data.CONTENT_URI)
                        .withSelection(ContactsContract.Data._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{tagParts[1], ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE})
                        .build());
            }
            for (int i = 0; i < websiteItemsLayout.getChildCount(); i++) {
                if (tag.equals(websiteItemsLayout.getChildAt(i).getTag())) {
                    websiteItemsLayout.removeViewAt(i);
                    break;
                }
            }
        }
    };

    /**
     * Builds the query for each loader id from the current _id. For a new contact, _id -1 matches
     * no contact, so every loader returns an empty cursor. An unknown id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader cursorLoader = null;
        switch (id) {
            case PHONE_LOADER_ID:
                // Phones and emails are sorted by TYPE, so their rows appear grouped by type
                // rather than in insertion order.
                cursorLoader = new CursorLoader(this, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        PHONE_PROJECTION, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "= '" + _id + "'", null,
                        ContactsContract.CommonDataKinds.Phone.TYPE
                                + " ASC");
                break;
            case EMAIL_LOADER_ID:
                cursorLoader = new CursorLoader(this, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        EMAIL_PROJECTION, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "= '" + _id + "'", null,
                        ContactsContract.CommonDataKinds.Email.TYPE
                                + " ASC");
                break;
            case CONTACTS_LOADER_ID:
                cursorLoader = new CursorLoader(this, ContactsContract.Contacts.CONTENT_URI,
                        CONTACTS_PROJECTION, ContactsContract.Contacts._ID + "= '" + _id + "'", null, null);
                break;
            case WEB_SITE_LOADER_ID:
                // Websites come from the generic Data table, filtered by contact id through a
                // bound argument and by the website mimetype.
                String selection = ContactsContract.CommonDataKinds.Website.CONTACT_ID + " = ? " +
                        " AND " + ContactsContract.CommonDataKinds.Website.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'";
                String[] selectionArgs = new String[]{String.valueOf(_id)};
                cursorLoader = new CursorLoader(this, ContactsContract.Data.CONTENT_URI,
                        WEB_PROJECTION, selection, selectionArgs, null);
                break;
            case GET_RAW_CONTACT_ID:

                // Looks up the raw contacts of this contact. Only the first one is used when the
                // cursor comes back.
                String rawSelection = ContactsContract.RawContacts.CONTACT_ID + "=?";
                String[] args = new String[]{String.valueOf(_id)};

                cursorLoader = new CursorLoader(this, ContactsContract.RawContacts.CONTENT_URI,
                        RAW_CONTACT_PROJECTION, rawSelection, args, null);
        }
        return cursorLoader;
    }

    /**
     * Rebuilds part of the form for each finished loader. Each list branch clears its views and
     * its list in contact first, so a reload replaces the rows instead of adding to them.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case PHONE_LOADER_ID:
                phoneItemsLayout.removeAllViews();
                contact.getPhonesList().clear();
                // The field rowIndex numbers rows for their tags. The phone, email and website
                // loaders all share it, and each resets it before its loop. Loader results arrive
                // on the main thread, so the loops never interleave.
                rowIndex = 0;
                // isBlockedUser is set to true at the start of each row and cleared when that
                // number is not blocked. After the loop it holds the result for the last number
                // read. With no rows it keeps its earlier value.
                while (cursor.moveToNext()) {
                    isBlockedUser = true;
                    phoneTypes[0] = "Custom";
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if (!Utils.isPhoneBlocked(number)) {
                        isBlockedUser = false;
                    }
                    int dataId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    View layout = mInflater.inflate(R.layout.edit_contact_details_item_layout, null, false);
                    layout.setTag("phone");
                    ((EditText) layout.findViewById(R.id.edit_contact_details_item_value)).setText(number);
                    ((EditText) layout.findViewById(R.id.edit_contact_details_item_value)).setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_CLASS_PHONE);
                    layout.findViewById(R.id.edit_contact_details_item_delete).setOnClickListener(onPhoneDeleteClickListener);
                    // The tag joins the row position and the data row id. The third phone with
                    // data id 42 gets "2 42", which the delete listener and Done later split on
                    // the space.
                    String tag = rowIndex++ + " " + dataId;
                    layout.findViewById(R.id.edit_contact_details_item_delete).setTag(tag);
                    layout.setTag(tag);
                    int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    // With "Custom" passed as the label, getTypeLabel gives "Custom" for a custom
                    // type. It is then replaced by the stored LABEL when one exists.
                    String labelName = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), type, "Custom").toString();
                    if (labelName.equals("Custom"))
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)))) {
                            labelName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                        }
                    // For a custom phone the shared slot 0 shows its own label. Because every
                    // phone adapter wraps the same array, the last custom label loaded is what
                    // slot 0 shows in all of them.
                    if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                        phoneTypes[0] = labelName;
                    }
                    Spinner spinner = (Spinner) layout.findViewById(R.id.edit_contact_details_item_type);
                    ArrayAdapter<String> spinnerArrayAdapter =
                            new ArrayAdapter<String>(this, R.layout.simple_spinner_item, phoneTypes);
                    spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(spinnerArrayAdapter);
                    // The stored type is used directly as the spinner position, the same mapping
                    // Done uses when writing it back.
                    spinner.setSelection(type);
                    spinner.setTag(tag);
                    SpinnerInteractionListener listener = new SpinnerInteractionListener() {
                        @Override
                        public void onUserSelectedItem(AdapterView<?> parent, View view, int pos, long id) {
                            // Choosing position 0 opens a dialog to type a custom label. An empty
                            // entry shows an error and keeps the dialog open.
                            if (pos == 0) {
                                Dialog dialog = new Dialog(EditContactDetailsActivity.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.edit_contact_details_custom_label_dialog);
                                dialog.findViewById(R.id.edit_contact_details_custom_label_ok).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        EditText editText = (EditText) dialog.findViewById(R.id.edit_contact_details_custom_label_edit_text);
                                        String text = editText.getText().toString().trim();
                                        if (TextUtils.isEmpty(text)) {
                                            editText.setError("Empty field");
                                        } else {
                                            String tag = ((String) spinner.getTag());
                                            // The row carries the spinner's tag, so it is found by
                                            // the tag even after rows above it were removed.
                                            View row = phoneItemsLayout.findViewWithTag(tag);
                                            // The typed label goes into shared slot 0, and the
                                            // row's spinner gets a new adapter so the label is
                                            // displayed. Done then stores it as the LABEL.
                                            phoneTypes[0] = text;
                                            ((Spinner) row.findViewById(R.id.edit_contact_details_item_type)).setAdapter(new ArrayAdapter(EditContactDetailsActivity.this, R.layout.simple_spinner_item, phoneTypes));
                                            dialog.dismiss();
                                        }
                                    }
                                });
                                dialog.findViewById(R.id.edit_contact_details_custom_label_cancel).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                        }
                    };
                    spinner.setOnTouchListener(listener);
                    spinner.setOnItemSelectedListener(listener);
                    // The loaded phone is recorded with its data id. Done updates a row only when
                    // its tag id is found in this list, and the block task sends one request for
                    // each entry.
                    Phone contactElement = new Phone();
                    contactElement.setNumber(number);
                    contactElement.setId(dataId);
                    contact.getPhonesList().add(contactElement);
                    phoneItemsLayout.addView(layout);
                }


                // An optional "PhoneNo" extra adds one more unsaved row after the stored numbers,
                // with the number filled in. A reload clears all rows first and then adds it
                // again.
                String number = getIntent().getExtras().getString("PhoneNo", "");
                if (!TextUtils.isEmpty(number)) {
                    View layout = addPhoneLayout();
                    ((EditText) layout.findViewById(R.id.edit_contact_details_item_value)).setText(number);
                }
                // Only an existing contact enables blocking. The boolean tag is the action the
                // next tap requests: true means block, false means unblock.
                if (_id != -1) {
                    blockTextView.setEnabled(true);
                    if (isBlockedUser) {
                        blockTextView.setText(R.string.unblock_user);
                        blockTextView.setTag(false);
                    } else {
                        blockTextView.setText(R.string.block_user);
                        blockTextView.setTag(true);
                    }
                }
                break;
            case EMAIL_LOADER_ID:
                mailItemsLayout.removeAllViews();
                contact.getMailsList().clear();
                rowIndex = 0;
                while (cursor.moveToNext()) {

                    emailTypes[0] = "Custom";
                    String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    int dataId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID));
                    View layout = mInflater.inflate(R.layout.edit_contact_details_item_layout, null, false);
                    // The temporary "phone" tag is overwritten below by the position and id tag
                    // that the email delete listener and Done parse.
                    layout.setTag("phone");
                    ((EditText) layout.findViewById(R.id.edit_contact_details_item_value)).setText(email);
                    ((EditText) layout.findViewById(R.id.edit_contact_details_item_value)).setRawInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    layout.findViewById(R.id.edit_contact_details_item_delete).setOnClickListener(onEmailDeleteClickListener);
                    String tag = rowIndex++ + " " + dataId;
                    layout.findViewById(R.id.edit_contact_details_item_delete).setTag(tag);
                    layout.setTag(tag);
                    int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                    String labelName = ContactsContract.CommonDataKinds.Email.getTypeLabel(getResources(), type, "Custom").toString();
                    if (labelName.equals("Custom"))
                        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL)))) {
                            labelName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
                        }
                    // Emails keep a custom label in the shared emailTypes slot 0, the same way
                    // phones do.
                    if (type == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {
                        emailTypes[0] = labelName;
                    }
                    Spinner spinner = (Spinner) layout.findViewById(R.id.edit_contact_details_item_type);
                    ArrayAdapter<String> spinnerArrayAdapter =
                            new ArrayAdapter<String>(this, R.layout.simple_spinner_item, emailTypes);
                    spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(spinnerArrayAdapter);
                    spinner.setSelection(type);
                    spinner.setTag(tag);
                    SpinnerInteractionListener listener = new SpinnerInteractionListener() {
                        @Override
                        public void onUserSelectedItem(AdapterView<?> parent, View view, int pos, long id) {
                            if (pos == 0) {
                                Dialog dialog = new Dialog(EditContactDetailsActivity.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.edit_contact_details_custom_label_dialog);
                                dialog.findViewById(R.id.edit_contact_details_custom_label_ok).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        EditText editText = (EditText) dialog.findViewById(R.id.edit_contact_details_custom_label_edit_text);
                                        String text = editText.getText().toString().trim();
                                        if (TextUtils.isEmpty(text)) {
                                            editText.setError("Empty field");
                                        } else {
                                            String tag = ((String) spinner.getTag());
                                            String[] tagParts = tag.split(" ");
                                            // The row is looked up by the position stored in the
                                            // first part of the tag. Tag "1 57" reads child 1 of
                                            // the email layout.
                                            View row = mailItemsLayout.getChildAt(Integer.parseInt(tagParts[0]));
                                            emailTypes[0] = text;
                                            ((Spinner) row.findViewById(R.id.edit_contact_details_item_type)).setAdapter(new ArrayAdapter(EditContactDetailsActivity.this, R.layout.simple_spinner_item, emailTypes));
                                            dialog.dismiss();
                                        }
                                    }
                                });
                                dialog.findViewById(R.id.edit_contact_details_custom_label_cancel).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                        }
                    };
                    spinner.setOnTouchListener(listener);
                    spinner.setOnItemSelectedListener(listener);
                    // The loaded email is recorded with its data id, address, display label and
                    // type. Done matches tags against these ids before it updates.
                    ContactElement contactElement = new ContactElement(dataId, email, labelName);
                    contactElement.setLabelType(type);
                    contact.getMailsList().add(contactElement);
                    mailItemsLayout.addView(layout);
                }
                break;
            case CONTACTS_LOADER_ID:
                // No row means no contact, as for a new contact. Names and picture are then left
                // as they are.
                if (cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // Without a photo URI the placeholder is shown and hasPhoto stays false, so a
                    // picture picked later is inserted rather than updated.
                    if (cursor.isNull(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI))) {
                        hasPhoto = false;
                        contact.setPhotoUri("");
                        noPictureImageView.setVisibility(View.VISIBLE);
                        pictureImageView.setVisibility(View.GONE);
                    } else {
                        hasPhoto = true;
                        Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI)));
                        contact.setPhotoUri(uri);
                        pictureImageView.setVisibility(View.VISIBLE);
                        noPictureImageView.setVisibility(View.GONE);
                        Bitmap bitmap = null;
                        try {
                            // The photo is decoded and scaled into selectedBitmap. The decoded
                            // bitmap is then recycled. If the file cannot be opened, the contact
                            // is treated as having no photo.
                            bitmap = Utils.decodeUri(this, uri, 500);
                            setPictureBitmap(bitmap);
                            bitmap.recycle();
                        } catch (FileNotFoundException e) {
                            hasPhoto = false;
                            contact.setPhotoUri("");
                            noPictureImageView.setVisibility(View.VISIBLE);
                            pictureImageView.setVisibility(View.GONE);
                        }
                    }
                    // The first and last name fields are filled from the single display name given
                    // to contact, not from the structured name rows that Done updates.
                    contact.setFullName(name);
                    if (contact.getPhotoUri() != null)
                        pictureImageView.setImageURI(contact.getPhotoUri());
                    firstNameEditText.setText(contact.getFirstName());
                    lastNameEditText.setText(contact.getLastName());

                }
                break;
            case WEB_SITE_LOADER_ID:
                // Each stored URL becomes a row tagged "<position> <data id>". The value field
                // also keeps the URL it was loaded with as its own tag.
                if (cursor != null) {
                    websiteItemsLayout.removeAllViews();
                    contact.getWebsiteList().clear();
                    rowIndex = 0;
                    while (cursor.moveToNext()) {
                        String website = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                        int dataId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data._ID));
                        String tag = rowIndex++ + " " + dataId;
                        View layout = mInflater.inflate(R.layout.edit_contact_details_item_layout, null, false);
                        layout.setTag(tag);
                        ((EditText) layout.findViewById(R.id.edit_contact_details_item_value)).setText(website);
                        layout.findViewById(R.id.edit_contact_details_item_value).setTag(website);
                        layout.findViewById(R.id.edit_contact_details_item_delete).setOnClickListener(onWebsiteDeleteClickListener);
                        layout.findViewById(R.id.edit_contact_details_item_delete).setTag(tag);
                        layout.findViewById(R.id.edit_contact_details_item_type).setVisibility(View.GONE);
                        ContactElement contactElement = new ContactElement(cursor.getInt(cursor.getColumnIndex(ContactsContract.Data._ID)), website, "");
                        contact.getWebsiteList().add(contactElement);
                        websiteItemsLayout.addView(layout);
                    }
                }
                break;
            case GET_RAW_CONTACT_ID:
                // Only the first raw contact is used. With no rows the raw id is 0, which new data
                // rows and contact deletion would then use.
                cursor.moveToFirst();
                if (cursor.getCount() > 0)
                    contact.setRawId(cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts._ID)));
                else contact.setRawId(0);
                break;
        }
    }


    /**
     * Nothing to release, because each cursor is read completely in onLoadFinished and never kept.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Frees the pixel memory of the shown picture and of selectedBitmap when the screen is
     * destroyed. The image view is cleared so it no longer draws the recycled bitmap.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pictureImageView != null) {
            if (pictureImageView.getDrawable() != null && ((BitmapDrawable) pictureImageView.getDrawable()).getBitmap() != null) {
                ((BitmapDrawable) pictureImageView.getDrawable()).getBitmap().recycle();
            }
            pictureImageView.setImageDrawable(null);
            if (selectedBitmap != null)
                selectedBitmap.recycle();
        }
    }


    /**
     * Deletes only the raw contact found by the raw contact loader, after a yes/no prompt, with
     * "yes" on the negative button. New contacts (_id -1) get no prompt.
     */
    public void onDeleteClick(View view) {
        if (_id != -1) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.delete_contact)
                    .setIcon(0)
                    .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            ContentResolver cr = getContentResolver();
                            String where = ContactsContract.RawContacts._ID + " = ? ";
                            String[] params = new String[]{contact.getRawId() + ""};
                            // A separate local list is used, so operations already queued in the
                            // field ops are not applied by this delete.
                            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                            ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                                    .withSelection(where, params)
                                    .build());
                            try {
                                cr.applyBatch(ContactsContract.AUTHORITY, ops);
                                // RESULT_OK with the "delete" extra set to true lets the caller
                                // tell a deletion apart from a saved edit.
                                Intent intent = new Intent();
                                intent.putExtra("delete", true);
                                setResult(RESULT_OK, intent);
                                finish();
                            } catch (RemoteException | OperationApplicationException e) {
                                e.printStackTrace();
                            }
                        }

                    }).setPositiveButton(R.string.cancel, null)
                    .setCancelable(false);
            builder.create().show();
        }
    }

    /**
     * Asks for confirmation and then starts the block task with the action stored in the button's
     * tag. A second tap while a task runs is ignored.
     */
    public void onBlockClick(View view) {
        if (_id != -1 && !isBlockProcessing) {
            // The tag must already hold a Boolean. The phone loader sets it, and unboxing a
            // missing tag would throw.
            final boolean block = (boolean) view.getTag();
            String message;
            if (block)
                message = getString(R.string.block_user);
            else message = getString(R.string.unblock_user);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(message)
                    .setIcon(0)
                    .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new ToggleAsynchTask(EditContactDetailsActivity.this).execute(block);
                        }

                    }).setPositiveButton(R.string.cancel, null)
                    .setCancelable(false);
            builder.create().show();
        }
    }

    /**
     * Inner task, so it reads contact, pd and blockTextView from the activity. The weak reference
     * is used only to get a context for the toast after the work is done.
     */
    private class ToggleAsynchTask extends AsyncTask<Boolean, Void, ResponseBaseModel> {

        private WeakReference<Context> contextWeakReference;
        private boolean block;

        ToggleAsynchTask(Context context) {
            contextWeakReference = new WeakReference<Context>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is modal and indeterminate. Setting the flag stops onBlockClick from
            // starting a second task.
            pd = ProgressDialog.show(EditContactDetailsActivity.this, "", "Processing..", true);
            isBlockProcessing = true;
        }

        @Override
        protected ResponseBaseModel doInBackground(Boolean... params) {
            CommonApiInterface apiInterface = ServiceFactory.getInstance().getService(CommonApiInterface.class);
            // block remembers the requested action so onPostExecute can relabel the button once
            // the task succeeds.
            block = params[0];
            ResponseBaseModel model = null;
            // One toggle request is sent per loaded phone number. The first response that reports
            // an error ends the task and returns that response; a network failure ends it with
            // null.
            for (int i = 0; i < contact.getPhonesList().size(); i++) {
                // Each request carries the user id, the number, the flag and a hash over the user
                // id, the number, the flag spelled as "true" or "false" and a fixed suffix.
                Call<ResBooleanResult> call = apiInterface.toggleBlock(Credentials.getInstance().getUserId(),
                        contact.getPhonesList().get(i).getNumber(), params[0],
                        Utils.hash256(Credentials.getInstance().getUserId()
                                + contact.getPhonesList().get(i).getNumber() + (params[0] ? "true" : "false") + "API_SECRET_PLACEHOLDER")
                );
                try {
                    // The call runs synchronously on this background thread. A body that cannot be
                    // parsed, or an error status, gives null, and isError treats null as an error.
                    ResBooleanResult result = call.execute().body();
                    if (isError(result))
                        return result;
                } catch (IOException e) {
                    return null;
                }
            }

            // After every number has been toggled, or at once when there are none, the blocked
            // list is fetched with a hash over the user id and the same suffix.
            Call<ResGetBlockedPhoneList> blockedPhoneListCall = apiInterface.getBlockedPhoneList(Credentials.getInstance().getUserId(), Utils.hash256(Credentials.getInstance().getUserId() + "API_SECRET_PLACEHOLDER"));
            try {
                ResGetBlockedPhoneList list = blockedPhoneListCall.execute().body();
                model = list;
                // populateResult runs only on a successful list. A network failure here leaves
                // model null, which onPostExecute reports as "Something went wrong".
                if (!isError(model))
                    list.populateResult();
            } catch (IOException e) {
            }
            return model;
        }

        /**
         * An error is a missing answer (an HTTP error status) or a non-empty code starting with
         * "err". An empty code counts as success.
         */
        private boolean isError(ResponseBaseModel responseBaseModel) {
            return responseBaseModel == null || !TextUtils.isEmpty(responseBaseModel.getErrorCode()) &&
                    responseBaseModel.getErrorCode().startsWith("err");
        }

        /**
         * Always closes the progress dialog and clears the busy flag, even if the activity has
         * gone. The toast and button changes happen only while the context is still reachable.
         */
        @Override
        protected void onPostExecute(ResponseBaseModel responseBaseModel) {
            super.onPostExecute(responseBaseModel);
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            isBlockProcessing = false;
            Context context = contextWeakReference.get();
            if (context != null) {
                if (responseBaseModel == null || isError(responseBaseModel)) {
                    // An error response shows its own description, and a null result shows a fixed
                    // message. In both cases the button keeps its current label and tag.
                    Toast.makeText(context, responseBaseModel != null ? responseBaseModel.getErrorDescription() : "Something went wrong", Toast.LENGTH_SHORT).show();
                } else {
                    // block is the state just requested. After success the button offers the
                    // opposite action.
                    if (block) {
                        blockTextView.setText(R.string.unblock_user);
                        blockTextView.setTag(false);
                    } else {
                        blockTextView.setText(R.string.block_user);
                        blockTextView.setTag(true);
                    }
                }
            }
        }
    }
}
