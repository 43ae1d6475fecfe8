/*
 * Lets the user pick the recipients of a new chat, either by typing numbers or by choosing from a
 * list of device contacts, and shows each pick as a removable chip. onActivityCreated starts a
 * CursorLoader over the contacts' phone rows. getPhonesFromCursor turns those rows into Phone
 * objects, and filterPhones narrows them by the typed text and hands the result to the adapter.
 * Every pick goes into the host ChatActivity's selected-phone map, keyed by number, and gets a
 * TextView chip in newContactsLayout whose tag holds that key. onCreateView must run before
 * onActivityCreated, and mActivity is only assigned in onActivityCreated, so the listeners built
 * in onCreateView depend on that order.
 */
package ge.lemondo.myphone.ui.chat.fragments;

import android.Manifest;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.models.Phone;
import ge.lemondo.myphone.ui.chat.activities.ChatActivity;
import ge.lemondo.myphone.ui.chat.adapters.ChatContactsAdapter;
import ge.lemondo.myphone.ui.chat.views.CustomEditText;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.common.listeners.SoftDeleteClickListener;
import ge.lemondo.myphone.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CreateConversationFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id that onCreateLoader, onLoadFinished and onLoaderReset all switch on; any other id
     * gets no loader and no handling.
     */
    private static final int GET_PHONES_ID = 1;

    // PROJECTION and SORT_ORDER for Load Phones
    private static final String[] PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.Contacts.Entity.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.DATA,
            ContactsContract.Contacts.Entity.DISPLAY_NAME,
            ContactsContract.Contacts.Entity.PHOTO_THUMBNAIL_URI,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
    };
    /**
     * Upper-casing the display name before collating makes the list order ignore letter case.
     */
    private static final String SORT_ORDER = "UPPER(" + ContactsContract.Contacts.DISPLAY_NAME + ") COLLATE UNICODE ASC";
    /**
     * Trimmed current text of the input field, which filterPhones matches against; an empty string
     * matches every phone.
     */
    private String mSearchString;
    private ChatActivity mActivity;
    private ListView contactsListView;
    /**
     * The subset of phoneList shown in the list; this same instance is cleared and refilled on
     * every filter pass.
     */
    private List<Phone> filteredPhoneList;
    /**
     * The full list built from the last cursor, rebuilt from scratch on every load or reset.
     */
    private List<Phone> phoneList;
    private LayoutInflater mInflater;

    private ChatContactsAdapter contactsAdapter;
    private CustomEditText contactEditText;

    private LinearLayout newContactsLayout;

    /**
     * Read from the arguments; when true, only numbers found in getMyphonePhonesString are listed,
     * and the plain contact entry is left out for mapped numbers.
     */
    private boolean isGroup;

    public CreateConversationFragment() {
        mSearchString = "";
    }

    /**
     * Stores the flag under "is_group", the key onCreateView reads back, so the fragment must be
     * created here for getArguments() to be non-null.
     */
    public static CreateConversationFragment newInstance(boolean isGroup) {
        Bundle args = new Bundle();
        args.putBoolean("is_group", isGroup);
        CreateConversationFragment fragment = new CreateConversationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_conversation, container, false);

        contactsListView = (ListView) rootView.findViewById(R.id.create_conversation_phones_listview);
        contactEditText = (CustomEditText) rootView.findViewById(R.id.create_conversation_phones_edit_text);
        newContactsLayout = (LinearLayout) rootView.findViewById(R.id.create_conversation_phones_linear_layout);

        rootView.findViewById(R.id.create_conversation_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });

        isGroup = getArguments().getBoolean("is_group", false);

        mInflater = inflater;
        filteredPhoneList = new ArrayList<>();
        phoneList = new ArrayList<>();

        contactEditText.setOnSoftDeleteClick(new SoftDeleteClickListener() {
            @Override
            public void onDeleteClick() {
                // Only a blank field counts as empty after trimming, including the single space
                // set after adding a chip; backspace then removes the last chip. getChildAt
                // returns null when there are no children (index -1), which the null check covers.
                if (TextUtils.isEmpty(contactEditText.getText().toString().trim())) {
                    View v = newContactsLayout.getChildAt(newContactsLayout.getChildCount() - 1);
                    if (v != null) {
                        newContactsLayout.removeView(v);
                        // The chip's tag is the key it was stored under in the selected map, so
                        // the map entry goes away together with the view.
                        mActivity.getSelectedPhone().remove(v.getTag());
                        if (mActivity.getConversation().getPhoneList().size() == 1) {
                        }
                    }
                }
            }
        });

        contactEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit: keeps the search string and the activity's typed number up
                // to date before deciding whether to commit or filter.
                mSearchString = s.toString().trim();
                mActivity.setTypedNumber(s.toString().trim());

                // A trailing comma commits the text before it as a number, e.g. "12345678," gives
                // "12345678". A lone "," is excluded so that an empty number is never added.
                if (mSearchString.length() > 0 && !mSearchString.equals(",") && mSearchString.charAt(mSearchString.length() - 1) == ',') {
                    String typedNumber = mSearchString.subSequence(0, mSearchString.length() - 1).toString();
                    // Checks for a duplicate under both the raw form and the prefixed form; a
                    // duplicate just resets the field to a single space.
                    if (mActivity.getSelectedPhone().containsKey(typedNumber) || mActivity.getSelectedPhone().containsKey(Credentials.getInstance().getLocalPhoneNumber() + typedNumber)) {
                        contactEditText.setText(" ");
                    } else {
                        String number = typedNumber;

                        // Numbers longer than 7 characters that start with neither "+" nor "0" get
                        // getLocalPhoneNumber() prepended. For example, "599123456" (9 characters)
                        // is prefixed, while "1234567" (7 characters) or "0599..." stay as typed.
                        if (!TextUtils.isEmpty(number) && number.length() > 7 &&
                                !number.startsWith("+") && !number.startsWith("0"))
                            number = Credentials.getInstance().getLocalPhoneNumber() + number;

                        Phone phone = Phone.getPhoneByNumber(number);
                        mActivity.getSelectedPhone().put(number, phone);
                        // For a typed number, both the chip text and the tag are the number
                        // itself.
                        addPhoneTextView(number, number);
                        // addPhoneTextView's setText(" ") has already re-entered this listener,
                        // which trimmed the text to an empty search and refiltered; this resets
                        // the search string again after that nested call.
                        mSearchString = "";
                    }
                } else {
                    filterPhones();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        rootView.findViewById(R.id.create_conversation_phones_phones_root_layout)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the chip area focuses the input. With text present, the cursor
                        // moves to the end and the keyboard is shown.
                        String text = contactEditText.getText().toString();

                        contactEditText.requestFocus();
                        if (!TextUtils.isEmpty(text)) {
                            contactEditText.setSelection(contactEditText.getText().toString().length());
                            MyApplication.getInstance().getInputMethodManager().showSoftInput(contactEditText,
                                    InputMethodManager.SHOW_IMPLICIT);
                        } else {
                            // An empty field gets a single space, which the watcher trims to an
                            // empty search, so the full list is shown.
                            contactEditText.setText(" ");
                            contactEditText.setSelection(contactEditText.getText().toString().length());
                        }
                        contactEditText.setCursorVisible(true);
                    }
                });

        return rootView;
    }

    /**
     * Adds one chip per selected phone. It is inflated without attaching to the parent and then
     * added explicitly, and its tag must equal the key used in the selected map so that either
     * removal path can find the entry.
     */
    private void addPhoneTextView(String text, String tag) {
        TextView textView = (TextView) mInflater.inflate(R.layout.chat_new_contact_layout, newContactsLayout, false);

        textView.setText(text);
        textView.setTag(tag);

        textView.setOnClickListener(newContactOnClickListener);

        newContactsLayout.addView(textView);

        // Resetting to " " fires the text watcher, which clears the search and shows the whole
        // list again.
        contactEditText.setText(" ");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must be a ChatActivity; the selected map, typed number and
        // conversation all come from it.
        mActivity = (ChatActivity) getActivity();
        contactsAdapter = new ChatContactsAdapter(mActivity);
        contactsListView.setAdapter(contactsAdapter);
        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picked list numbers get the same local-prefix rule as typed ones, so both paths
                // produce the same map key.
                String number = ((Phone) contactsListView.getItemAtPosition(position)).getNumber();

                if (!TextUtils.isEmpty(number) && number.length() > 7 &&
                        !number.startsWith("+") && !number.startsWith("0"))
                    number = Credentials.getInstance().getLocalPhoneNumber() + number;

                Phone phone = Phone.getPhoneByNumber(number);
                // Tapping a phone that is already selected does nothing.
                if (!mActivity.getSelectedPhone().containsKey(phone.getNumber())) {
                    mActivity.getSelectedPhone().put(phone.getNumber(), phone);
                    // When the Phone returned for the number has id -1, its details are copied
                    // from the tapped list item.
                    if (phone.getId() == -1)
                        phone.fillPhone((Phone) contactsListView.getItemAtPosition(position));
                    // List picks show the display name on the chip but keep the number in the tag.
                    addPhoneTextView(phone.getDisplayName(), number);
                    mSearchString = "";
                    filterPhones();
                }
            }
        });

        // Starts loading, or reconnects to an existing loader with this id; results arrive in
        // onLoadFinished.
        getLoaderManager().initLoader(GET_PHONES_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader cursorLoader = null;

        switch (id) {
            case GET_PHONES_ID:
                // A loader is only created when WRITE_CONTACTS is granted; otherwise null is
                // returned and no contacts are loaded.
                int canWriteContacts = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_CONTACTS);
                if (canWriteContacts == PackageManager.PERMISSION_GRANTED) {
                    cursorLoader = new CursorLoader(
                            mActivity,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            PROJECTION,
                            null,
                            null,
                            SORT_ORDER);
                }
                break;

            default:
                break;
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {

            case GET_PHONES_ID:
                getPhonesFromCursor(cursor);
                break;

            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {

            case GET_PHONES_ID:
                // A reset passes null, which clears phoneList and refreshes the adapter with an
                // empty list.
                getPhonesFromCursor(null);
                break;

            default:
                break;
        }
    }

    /**
     * Case-insensitive substring match on number or display name; for example, "ana" matches both
     * "Ana" and "Banana".
     */
    public void filterPhones() {
        filteredPhoneList.clear();

        for (int i = 0; i < phoneList.size(); i++) {
            if (phoneList.get(i).getNumber().toLowerCase().contains(mSearchString.toLowerCase()) ||
                    phoneList.get(i).getDisplayName().toLowerCase().contains(mSearchString.toLowerCase())) {
                filteredPhoneList.add(phoneList.get(i));
            }
        }
        contactsAdapter.refresh(filteredPhoneList);
    }

    private void getPhonesFromCursor(Cursor cursor) {
        phoneList.clear();

        if (cursor != null) {
            // Tracks which numbers are already listed during this pass. Mapped numbers are keyed
            // by their getMyphoneNumberByNumber result, all others by their parsed form.
            HashMap<String, String> addedPhone = new HashMap<>();
            while (cursor.moveToNext()) {
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.DISPLAY_NAME)).trim();

                // In group mode, a row is skipped unless its parsed number occurs within
                // getMyphonePhonesString; this is a substring test on that string.
                if (isGroup) {
                    if (!MyApplication.getInstance().getMyphonePhonesString().contains(Utils.parsePhoneNumber(number)))
                        continue;
                }

                Phone phone = new Phone();
                phone.setContactId(cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)));
                phone.setNumber(number);
                phone.setDisplayName(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.DISPLAY_NAME)).trim());
                phone.setPhotoUri(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.PHOTO_THUMBNAIL_URI)));
                phone.setPhotoThumbnailUri(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.PHOTO_THUMBNAIL_URI)));

                // if selected phone from contacts is MyPhone phone, find mobile phone from MyPhone
                if (MyApplication.getInstance().getMyphonePhonesString().contains(Utils.parsePhoneNumber(number))) {
                    // find mobile phone from MyPhone and add to phoneList
                    number = MyApplication.getInstance().getMyphoneNumberByNumber(Utils.parsePhoneNumber(number));
                    // When the mapped number is a key of getMyphoneMobileList, its first
                    // occurrence adds the contact entry (outside group mode) plus a second Phone.
                    // That second Phone carries the mapped list value as its number and is flagged
                    // with setMyphone(true). Later rows with the same mapped number add only the
                    // plain entry, and only outside group mode.
                    if (MyApplication.getInstance().getMyphoneMobileList().containsKey(number)) {
                        if (!addedPhone.containsKey(number)) {
                            // add selected from contacts MyPhone phone
                            Phone myphone = new Phone();
                            myphone.setContactId(cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)));
                            myphone.setNumber(MyApplication.getInstance().getMyphoneMobileList().get(number));
                            myphone.setDisplayName(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.DISPLAY_NAME)).trim());
                            myphone.setPhotoUri(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.PHOTO_THUMBNAIL_URI)));
                            myphone.setPhotoThumbnailUri(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Entity.PHOTO_THUMBNAIL_URI)));

                            myphone.setMyphone(true);

                            if (!isGroup)
                                phoneList.add(phone);
                            phoneList.add(myphone);

                            addedPhone.put(number, MyApplication.getInstance().getMyphoneMobileList().get(number));
                        } else if (!isGroup) {
                            phoneList.add(phone);
                        }
                    } else if (MyApplication.getInstance().getMyphoneMobileList().containsValue(number) && !addedPhone.containsKey(number)) {
                        // add selected from contacts MyPhone phone
                        phone.setMyphone(true);

                        // When the mapped number is a value rather than a key of the mobile list,
                        // the contact's own entry is flagged and added, once per mapped number.
                        phoneList.add(phone);
                        addedPhone.put(number, MyApplication.getInstance().getMyphoneMobileList().get(number));
                    }
                } else if (!addedPhone.containsKey(Utils.parsePhoneNumber(number))) {
                    // Other numbers are added once per parsed form, so a number saved under two
                    // contacts appears once, under the contact that sorts first.
                    phoneList.add(phone);
                    addedPhone.put(Utils.parsePhoneNumber(number), number);
                }
            }
            addedPhone.clear();
        }
        // Applies the current search to the new list, so a reload keeps whatever filter the user
        // has typed.
        filterPhones();
    }

    private View.OnClickListener newContactOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicking a chip moves its text back into the field for editing and drops the
            // selection. Setting that text fires the watcher, which sets the search string to the
            // chip's text.
            String text = ((TextView) v).getText().toString().trim();

            contactEditText.setVisibility(View.VISIBLE);

            contactEditText.setText(text);
            contactEditText.requestFocus();

            newContactsLayout.removeView(v);
            // Removes the selected-map entry by tag, the same way as the backspace path.
            mActivity.getSelectedPhone().remove(v.getTag());

            if (mActivity.getConversation().getPhoneList().size() == 1) {
            }

            filterPhones();
        }
    };
}
