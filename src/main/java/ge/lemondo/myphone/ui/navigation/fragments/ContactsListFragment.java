/*
 * Shows the device's phone contacts in a list with three tabs, each backed by its own
 * ContactsListAdapter over lists held in MyApplication. A CursorLoader reads phone rows sorted by
 * name. getContactsFromCursor merges those rows per contact, rebuilds the shared all-contacts list
 * and its letter-to-position map, and refreshes the first adapter. Typing in the search field
 * filters the shown tab's list on a worker thread and posts the result back to the UI thread;
 * clearing the field restores every tab. The alphabet side bar scrolls to a letter's section, and
 * long clicks switch the all adapter into selection mode, which is reported to MainActivity; the
 * adapters are created in onActivityCreated, after onCreateView builds the views and before
 * onResume clears the search field.
 */
package ge.lemondo.myphone.ui.navigation.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.Contact;
import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.models.Phone;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.contacts.ContactDetailsActivity;
import ge.lemondo.myphone.ui.contacts.EditContactDetailsActivity;
import ge.lemondo.myphone.ui.navigation.MainActivity;
import ge.lemondo.myphone.ui.navigation.adapters.ContactsListAdapter;
import ge.lemondo.myphone.ui.navigation.views.AlphabetSideBar;
import ge.lemondo.myphone.ui.navigation.views.SearchEditText;
import ge.lemondo.myphone.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own loader callback, so onCreateLoader, onLoadFinished and onLoaderReset form the
 * data path that fills the all-contacts list.
 */
public class ContactsListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView contactsListView;
    private TextView wordTextView;
    SearchEditText searchEditText;
    private ImageView userImageHeaderView;
    TextView allTextView;
    TextView myPhoneTextView;
    TextView favoritesTextView;
    ProgressDialog pd;

    /**
     * Columns read by getContactsFromCursor. Each row is one phone number, so a contact with
     * several numbers spans several rows, which are grouped later by CONTACT_ID.
     */
    private static final String[] PROJECTION =
            {
                    ContactsContract.Data._ID,
                    ContactsContract.Data.LOOKUP_KEY,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            };

    /**
     * Id passed to initLoader and checked by every loader callback; any other id gets no loader
     * and no parsing.
     */
    private static final int GET_CONTACTS_ID = 0x01;
    /**
     * The two placeholders take the values in mSelectionArgs, which are filled in onCreateLoader.
     */
    private static final String SELECTION =
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " LIKE ? " +
                    "OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? AND " + ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = 1";
    /**
     * Section building in getContactsFromCursor relies on this order. A new section key starts
     * only where a Latin contact's first letter differs from the previous Latin contact's first
     * letter.
     */
    private static final String SORT_ORDER = "UPPER(display_name) COLLATE UNICODE ASC";

    /**
     * Latest text of the search field, read both by the filter thread and by onCreateLoader.
     */
    private String mSearchString = "";

    /**
     * Overwritten in onCreateLoader with the search string wrapped in % wildcards before any query
     * uses it.
     */
    private String[] mSelectionArgs = { mSearchString, mSearchString };

    /**
     * One adapter per tab. mAdapter also carries selection mode for every tab, since the click
     * handlers call selectContact only on it.
     */
    ContactsListAdapter mAdapter;
    ContactsListAdapter favoritesAdapter;
    ContactsListAdapter myPhoneAdapter;

    private View headerView;

    View rootView;

    /**
     * Chooses which list the search thread filters and which adapter receives the result.
     * filterClickListener always sets it together with shownTabPosition to the same value.
     */
    private int selectedTab = 0; //0 --> all; 1--> myphone; 2--> favorites;

    Activity mActivity;
    /**
     * Guards filterClickListener so that tapping the tab already shown does nothing. It starts at
     * 0, matching the all tab that is marked selected in onCreateView.
     */
    int shownTabPosition;
    AlphabetSideBar sideBar;

    public static ContactsListFragment newInstance() {

        return new ContactsListFragment();
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_contacts, container, false);

        wordTextView = (TextView)rootView.findViewById(R.id.contacts_visibled_word);

        rootView.findViewById(R.id.contacts_list_new_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, EditContactDetailsActivity.class);
                intent.putExtra("_id", -1L);
                startActivity(intent);
            }
        });

        contactsListView = (ListView) rootView.findViewById(R.id.conatcts_listview);

        // Inflated without a parent because the ListView takes it as a header. It reuses the row
        // layout to show the user's own number in bold through Html.fromHtml, with the row's
        // drawables and section header removed.
        headerView =  inflater.inflate(R.layout.contacts_list_item, null, false);
        userImageHeaderView = (ImageView)headerView.findViewById(R.id.contact_list_item_photo);
        String myNumber = "<b>" + "+995 32 "+ Credentials.getInstance().getSipPhoneNumber() + "</b>";
        ((TextView)headerView.findViewById(R.id.contact_list_item_fullname)).setText(Html.fromHtml(myNumber));
        ((TextView)headerView.findViewById(R.id.contact_list_item_fullname)).setCompoundDrawables(null,null,null,null);

        headerView.findViewById(R.id.contact_list_item_section_layout).setVisibility(View.GONE);

        // Added as a non-selectable header, so it takes list position 0 on every tab, even while
        // its content is hidden. Click handlers therefore skip position 0 and subtract one to
        // reach an adapter index.
        contactsListView.addHeaderView(headerView, null, false);

        final LinearLayout sideLayout = (LinearLayout)rootView.findViewById(R.id.contacts_alphabet_side_bar_layout);
        // Receives a side-bar position and whether the letter overlay should be visible; when it
        // is hidden, only the overlay is cleared.
        sideBar = new AlphabetSideBar(getActivity()) {
            @Override
            public void clickedSection(int position, boolean isVisible) {

                if(isVisible) {

                    // Sidebar positions index "ABCDEFGHIJKLMNOPQRSTUVWXYZ#", so position 26 is
                    // "#". When getPosition returns -1 the list does not scroll, but the letter is
                    // still shown. The shown tab's adapter gives the position.
                    ContactsListAdapter shownAdapter = (ContactsListAdapter) ((HeaderViewListAdapter) contactsListView.getAdapter()).getWrappedAdapter();
                    // Example: position 2 looks up "C". If the adapter returns 5 and the list has
                    // one header, the list selects row 6.
                    if (shownAdapter.getPosition("" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".charAt(position)) != -1) {
                        contactsListView.setSelection(shownAdapter.getPosition("" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".charAt(position)) + contactsListView.getHeaderViewsCount());
                    }

                    wordTextView.setVisibility(View.VISIBLE);
                    wordTextView.setText("" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".charAt(position));
                } else {
                    wordTextView.setVisibility(View.GONE);
                }

            }
        };
        sideBar.setListView(contactsListView);
        sideLayout.addView(sideBar);

        searchEditText = (SearchEditText)rootView.findViewById(R.id.contacts_search_edit_text);
        // Only onTextChanged acts. It also fires when onResume and the tab switch set the text to
        // empty, and that empty case reloads all three adapters.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                mSearchString = s.toString();

                // Clearing the search restores each tab's full list with its section map.
                if(TextUtils.isEmpty(mSearchString)) {

                    mAdapter.refreshAdapter(MyApplication.getInstance().getAllContactList(), MyApplication.getInstance().getAllSectionToPosition());
                    myPhoneAdapter.refreshAdapter(MyApplication.getInstance().getMyphoneContactList(), MyApplication.getInstance().getMyphoneSectionToPosition());
                    favoritesAdapter.refreshAdapter(MyApplication.getInstance().getFavoriteContactList(), MyApplication.getInstance().getFavoriteSectionToPosition());

                } else {
                    // Filtering runs off the UI thread. Each non-empty keystroke starts a new
                    // thread, and the adapter is touched only inside runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final List<Contact> filteredContactsList = new ArrayList<>();

                            List<Contact> contactList = new ArrayList<>();

                            // Picks the source list for the tab shown when the thread runs; any
                            // value other than 1 or 2 falls back to the all list.
                            switch (selectedTab) {
                                case 0:
                                default:
                                    contactList = MyApplication.getInstance().getAllContactList();
                                    break;
                                case 1:
                                    contactList = MyApplication.getInstance().getMyphoneContactList();
                                    break;
                                case 2:
                                    contactList = MyApplication.getInstance().getFavoriteContactList();
                                    break;
                            }


                            for (int i = 0; i < contactList.size(); i++) {
                                Contact contact = contactList.get(i);

                                // A contact matches if its name contains the search text, ignoring
                                // case. Otherwise it matches if any number, after
                                // Utils.parsePhoneNumber, contains the text as typed. The break
                                // adds a contact only once even when several numbers match.
                                // Example: "ann" matches "Joanna".
                                if(!contact.getFullName().toLowerCase().contains(mSearchString.toLowerCase())) {
                                    for(int j = 0; j < contact.getPhonesList().size(); j++) {
                                        String number = contact.getPhonesList().get(j).getNumber();

                                        number = Utils.parsePhoneNumber(number);

                                        if(number.contains(mSearchString)) {

                                            filteredContactsList.add(contact);
                                            break;
                                        }

                                    }
                                } else {
                                    filteredContactsList.add(contact);
                                }

                            }



                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    switch (selectedTab) {
                                        case 0:
                                        default:
                                            // The filtered list gets an empty section map, because
                                            // the full map's positions refer to the unfiltered
                                            // order.
                                            mAdapter.refreshAdapter(filteredContactsList, new HashMap<String, Integer>());
                                            break;
                                        case 1:
                                            myPhoneAdapter.refreshAdapter(filteredContactsList, new HashMap<String, Integer>());
                                            break;
                                        case 2:
                                            favoritesAdapter.refreshAdapter(filteredContactsList, new HashMap<String, Integer>());
                                            break;
                                    }
                                }
                            });

                        }
                    }).start();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Tabs are found by tag, and filterClickListener compares the same tag strings.
        allTextView = (TextView)rootView.findViewWithTag("all");
        myPhoneTextView = (TextView)rootView.findViewWithTag("my_phone");
        favoritesTextView = (TextView)rootView.findViewWithTag("favorites");

        allTextView.setOnClickListener(filterClickListener);
        myPhoneTextView.setOnClickListener(filterClickListener);
        favoritesTextView.setOnClickListener(filterClickListener);

        // The all tab starts highlighted, matching mAdapter being set on the list first in
        // onActivityCreated.
        allTextView.setSelected(true);

        return rootView;
    }

    /**
     * Loads the image at Utils.getUserImagePath into the header's photo view. With an empty path
     * nothing changes, and a decode that throws is ignored, leaving the view as it was.
     */
    public void setUserImage() {

        String path = Utils.getUserImagePath();

        if(!TextUtils.isEmpty(path)) {

            userImageHeaderView.setVisibility(View.VISIBLE);

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                // the bitmap stays in use by the image view, so it is not recycled here
                userImageHeaderView.setImageBitmap(bitmap);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the side bar's letter overlay. The three receivers unregistered below are exactly
        // those registered in onResume, so they listen only while the fragment is resumed.
        wordTextView.setVisibility(View.GONE);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(languageChangeBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshFavoriteContactReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshMyphoneContactsReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the field fires onTextChanged with empty text, which reloads all three adapters
        // from MyApplication, so any search is dropped on each resume.
        searchEditText.setText("");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(languageChangeBroadcastReceiver, new IntentFilter("ge.lemondo.myphone.change_language"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshFavoriteContactReceiver, new IntentFilter("ge.lemondo.myphone.refresh_favorite_contacts"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshMyphoneContactsReceiver, new IntentFilter("ge.lemondo.myphone.refresh_myphone_contacts"));

        favoritesAdapter.refreshAdapter(MyApplication.getInstance().getFavoriteContactList(), MyApplication.getInstance().getFavoriteSectionToPosition());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Captured here and used by later callbacks, including the search thread and the loader.
        mActivity = getActivity();

        // Adapters are built here rather than in onCreateView. The text watcher and onResume both
        // refresh them, and both run only after this point.
        mAdapter = new ContactsListAdapter(mActivity, MyApplication.getInstance().getAllContactList());
        favoritesAdapter = new ContactsListAdapter(mActivity, MyApplication.getInstance().getFavoriteContactList());
        myPhoneAdapter = new ContactsListAdapter(mActivity, MyApplication.getInstance().getMyphoneContactList());


        contactsListView.setAdapter(mAdapter);

        // Starts the contacts query once. With an empty search string the LIKE arguments become
        // "%%", which match any value.
        getLoaderManager().initLoader(GET_CONTACTS_ID, null, this);

        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Outside selection mode, a tap opens the details of the row's contact.
                // getItemAtPosition reads through the header wrapper, so no offset is needed
                // there.
                if(!mAdapter.isEditMode()) {
                    Intent intent = new Intent(mActivity, ContactDetailsActivity.class);
                    Contact contact = (Contact) contactsListView.getItemAtPosition(position);
                    intent.putExtra("lookup", contact.getLookupKey());
                    intent.putExtra("contact_id", contact.getId());
                    intent.putExtra("is_myphone", contact.isMyphoneNumber());

                    startActivity(intent);
                } else {

                    // In selection mode, the contact is passed to mAdapter as an index in the all
                    // list. On the all tab this is position - 1 because of the header; on other
                    // tabs it is found with indexOf. Example: row 4 on the all tab selects index
                    // 3.
                    if(position > 0 && mActivity instanceof MainActivity) {
                        mAdapter.selectContact(selectedTab == 0 ? position - 1 : MyApplication.getInstance().getAllContactList().indexOf(contactsListView.getItemAtPosition(position)));


                        // isEditMode is read again after selectContact to decide what MainActivity
                        // shows. When selection mode has ended, the long-click listener removed on
                        // entry is attached again.
                        if(mAdapter.isEditMode()) {
                            ((MainActivity)mActivity).setEditMode(true, "Choose contacts", mAdapter.selectedContactCount());
                        } else {
                            ((MainActivity)mActivity).setEditMode(false, null, 0);
                            contactsListView.setOnItemLongClickListener(onItemLongClickListener);
                        }

                    }

                }


            }
        });


        setUserImage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful result for request 100 closes the hosting activity.
        if(requestCode == 100 && resultCode == Activity.RESULT_OK) {
            mActivity.finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Switches tabs. Each branch first clears the search, which restores the full lists in every
     * adapter, then updates the tab highlight, selectedTab and the list's adapter. The header's
     * content shows only on the all tab, but the header row itself stays in the list.
     */
    View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String)v.getTag();

            if(tag.equals("all") && shownTabPosition != 0) {
                searchEditText.setText("");

                shownTabPosition = 0;

                allTextView.setSelected(true);
                myPhoneTextView.setSelected(false);
                favoritesTextView.setSelected(false);

                selectedTab = 0;

                contactsListView.setAdapter(mAdapter);
                headerView.findViewById(R.id.contacts_list_item_root_layout).setVisibility(View.VISIBLE);

            } else if(tag.equals("my_phone") && shownTabPosition != 1) {

                searchEditText.setText("");

                shownTabPosition = 1;

                allTextView.setSelected(false);
                myPhoneTextView.setSelected(true);
                favoritesTextView.setSelected(false);

                selectedTab = 1;
                contactsListView.setAdapter(myPhoneAdapter);

                headerView.findViewById(R.id.contacts_list_item_root_layout).setVisibility(View.GONE);
            } else if(tag.equals("favorites") && shownTabPosition != 2) {

                searchEditText.setText("");

                shownTabPosition = 2;

                allTextView.setSelected(false);
                myPhoneTextView.setSelected(false);
                favoritesTextView.setSelected(true);

                selectedTab = 2;


                contactsListView.setAdapter(favoritesAdapter);

                headerView.findViewById(R.id.contacts_list_item_root_layout).setVisibility(View.GONE);

            }
        }
    };

    /**
     * Builds the phone-rows query for GET_CONTACTS_ID. The loader is created only when
     * WRITE_CONTACTS is granted; otherwise, and for any other id, null is returned and no rows
     * arrive.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Both placeholders get the same pattern, so "an" becomes "%an%" for both the name and the
        // number.
        mSelectionArgs[0] = "%" + mSearchString + "%";
        mSelectionArgs[1] = "%" + mSearchString + "%";

        switch (id) {
            case GET_CONTACTS_ID:

                Loader<Cursor> loader = null;

                int hasWriteContactsPermission = ContextCompat.checkSelfPermission(mActivity,
                        Manifest.permission.WRITE_CONTACTS);
                if (hasWriteContactsPermission == PackageManager.PERMISSION_GRANTED) {

                    loader = new CursorLoader( mActivity, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, SELECTION, mSelectionArgs, SORT_ORDER
                    );
                }

                return loader;
            default:

                break;
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only results of GET_CONTACTS_ID are parsed; any other loader is ignored.
        switch (loader.getId()) {
            case GET_CONTACTS_ID:
                getContactsFromCursor(cursor);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds MyApplication's all-contacts list and section map from the phone rows. Both are
     * cleared first, so a null cursor, as passed from onLoaderReset, leaves them empty without
     * refreshing any adapter.
     */
    private void getContactsFromCursor(Cursor cursor) {
        MyApplication.getInstance().getAllSectionToPosition().clear();
        MyApplication.getInstance().getAllContactList().clear();

        if(cursor != null) {

            List<Contact> allContactsNonLetterList = new ArrayList<>();

            // Maps CONTACT_ID to the Contact built from its first row, so later rows of the same
            // contact only add a phone.
            HashMap<Long, Contact> addedContacts = new HashMap<>();

            // The loader may hand the same cursor back (after a configuration change), so it is
            // read from its start.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {

                long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                // Rows whose number parses to empty text are skipped, so a contact with only such
                // numbers never appears. Each kept number is appended, after a comma, to
                // MyApplication's phones string.
                if(!TextUtils.isEmpty(Utils.parsePhoneNumber(number))) {
                    MyApplication.getInstance().setPhonesString(MyApplication.getInstance().getPhonesString() + "," + Utils.parsePhoneNumber(number));

                    Phone contactElement = new Phone();
                    contactElement.setNumber(number);

                    if(!addedContacts.containsKey(contactId)) {

                        Contact contact = new Contact();
                        contact.getPhonesList().add(contactElement);

                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY)).trim();



                        contact.setFullName(name);

                        contact.setId(contactId);
                        contact.setLookupKey(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY)));
                        contact.setPhotoUri(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI)));
                        contact.setThumbnailPhotoUri(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI)));

                        addedContacts.put(contactId, contact);

                        // The first character of the upper-cased name decides the section. Names
                        // that do not start with a Latin letter are held back in
                        // allContactsNonLetterList.
                        char letter = name.toUpperCase().charAt(0); // get first letter of name


                        if(Utils.isLatinLetter(letter)) {
                            MyApplication.getInstance().getAllContactList().add(contact);

                            int size = MyApplication.getInstance().getAllContactList().size();

                            // Because rows arrive sorted, a section key is recorded only where the
                            // letter changes from the previous Latin contact. Example: Anna, Ben
                            // and Bob give A=0 and B=1.
                            if (size > 1) {
                                Contact prevContact = MyApplication.getInstance().getAllContactList().get(size - 2);
                                String prevName = prevContact.getFullName();
                                char prevLetter = prevName.toUpperCase().charAt(0);

                                if (letter != prevLetter) {
                                    MyApplication.getInstance().getAllSectionToPosition().put(String.valueOf(letter), size - 1);

                                }

                            } else if(size == 1) {
                                MyApplication.getInstance().getAllSectionToPosition().put(String.valueOf(letter), size - 1);
                            }
                        } else {
                            allContactsNonLetterList.add(contact);
                        }
                    } else {
                        Contact contact = addedContacts.get(contactId);
                        contact.getPhonesList().add(contactElement);

                    }
                }

            }

            // Non-Latin names are appended after all Latin ones, and "#" points at the first of
            // them. For example, 3 Latin plus 2 others gives "#"=3, and only others give "#"=0.
            if(allContactsNonLetterList.size() > 0) {
                MyApplication.getInstance().getAllSectionToPosition().put("#", MyApplication.getInstance().getAllContactList().size());
                MyApplication.getInstance().getAllContactList().addAll(allContactsNonLetterList);
                allContactsNonLetterList.clear();
            }



            // After A defaults to 0, every letter without contacts takes the previous letter's
            // position, so all 27 keys map somewhere. Example: A=0, B=1 and no C names give C=1.
            // With no non-Latin names, "#" copies Z's value.
            if(MyApplication.getInstance().getAllContactList().size() > 0) {
                if (!MyApplication.getInstance().getAllSectionToPosition().containsKey("A")) {
                    MyApplication.getInstance().getAllSectionToPosition().put("A", 0);
                }


                for (int i = 1; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".length(); i++) { // check for missing letters

                    if (!MyApplication.getInstance().getAllSectionToPosition().containsKey("" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".charAt(i))) {
                        MyApplication.getInstance().getAllSectionToPosition().put("" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".charAt(i),
                                MyApplication.getInstance().getAllSectionToPosition().get("" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".charAt(i - 1)));
                    }
                }
            }

            addedContacts.clear();

            // After the all list is rebuilt, favorites are recomputed and the all adapter is
            // refreshed. If MainActivity is the host, it is then asked to synchronize contacts.
            MyApplication.getInstance().refreshFavoriteContacts();

            mAdapter.refreshAdapter(MyApplication.getInstance().getAllContactList(), MyApplication.getInstance().getAllSectionToPosition());

            if(mActivity instanceof MainActivity) {
                ((MainActivity)mActivity).synchronizeContacts();
            }

        }
    }

    /**
     * Refreshes the favorites tab from MyApplication when the favorites broadcast arrives. It is
     * registered only between onResume and onPause.
     */
    BroadcastReceiver refreshFavoriteContactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            favoritesAdapter.refreshAdapter(MyApplication.getInstance().getFavoriteContactList(), MyApplication.getInstance().getFavoriteSectionToPosition());

        }
    };

    /**
     * Refreshes both myPhoneAdapter and the all adapter from MyApplication's current lists and
     * section maps.
     */
    BroadcastReceiver refreshMyphoneContactsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            myPhoneAdapter.refreshAdapter(MyApplication.getInstance().getMyphoneContactList(), MyApplication.getInstance().getMyphoneSectionToPosition());
            mAdapter.refreshAdapter(MyApplication.getInstance().getAllContactList(), MyApplication.getInstance().getAllSectionToPosition());

        }
    };

    /**
     * Resets the search hint and the three tab labels from resources, so they follow the language
     * in effect when the broadcast arrives.
     */
    BroadcastReceiver languageChangeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            searchEditText.setHint(R.string.search);


            allTextView.setText(R.string.all);
            myPhoneTextView.setText(R.string.my_phone);

            favoritesTextView.setText(R.string.favorites);

        }
    };

    /**
     * Clears the shared all list and section map by passing a null cursor. The adapters keep
     * whatever they were last given.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        switch (loader.getId()) {
            case GET_CONTACTS_ID:

                getContactsFromCursor(null);

                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the header view's reference to the bitmap set by setUserImage.
        userImageHeaderView.setImageResource(0);
    }

    /**
     * Starts selection. When not already in selection mode, a long click on a contact row removes
     * this listener and selects that contact, using the same all-list index rule as the tap
     * handler. It always returns true, so the long click is consumed even when nothing is
     * selected.
     */
    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if(position > 0 && !mAdapter.isEditMode()) {
                contactsListView.setOnItemLongClickListener(null);
                // On another tab the row's contact is selected where it stands in the all list.
                mAdapter.selectContact(selectedTab == 0 ? position - 1 : MyApplication.getInstance().getAllContactList().indexOf(contactsListView.getItemAtPosition(position)));


                if(mActivity instanceof MainActivity) {
                    if(mAdapter.isEditMode()) {
                        ((MainActivity)mActivity).setEditMode(true, "Choose contacts", mAdapter.selectedContactCount());
                    } else {
                        ((MainActivity)mActivity).setEditMode(false, null, 0);

                    }
                }
            }
            return true;
        }
    };

    /**
     * Ends selection from outside. It reattaches the long-click listener and passes -1 to
     * selectContact, an index that no row in the all list has.
     */
    public void clearEditMode() {
        contactsListView.setOnItemLongClickListener(onItemLongClickListener);
        mAdapter.selectContact(-1);
    }
}
