/*
 * Shows and edits the settings of one chat conversation: its members, its background thumbnail and
 * a grid of its recent image messages. onCreate loads the conversation from the "conversation_id"
 * extra and finishes at once if none is found. It then fills the member rows and, for non-SMS
 * conversations, starts a contacts loader that lists app users who can be added. Adding or
 * removing a member saves the conversation and publishes a system JSON message over MQTT to the
 * member numbers. The chosen background is kept in backgroundPosition and written back only in
 * onPause, and only when it differs from the stored index.
 */
package ge.lemondo.myphone.ui.chat.activities;

import android.Manifest;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.db.LMDDBHelper;
import ge.lemondo.myphone.models.Conversation;
import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.models.Message;
import ge.lemondo.myphone.models.Phone;
import ge.lemondo.myphone.paho.Connection;
import ge.lemondo.myphone.ui.chat.ListSpacingDecoration;
import ge.lemondo.myphone.ui.chat.adapters.ChatContactsAdapter;
import ge.lemondo.myphone.ui.chat.adapters.MyRecylerViewAdapter;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.common.activities.BaseActivity;
import ge.lemondo.myphone.ui.common.views.roundedimageview.RoundedImageView;
import ge.lemondo.myphone.ui.contacts.ContactDetailsActivity;
import ge.lemondo.myphone.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback for a single loader, the device phone-contacts query identified by
 * GET_PHONES_ID.
 */
public class ConversationSettingsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * All three loader callbacks switch on this id; any other id gets a null loader from
     * onCreateLoader and is ignored by the other two.
     */
    private static final int GET_PHONES_ID = 1;

    /**
     * Candidate contacts for the picker, cleared and rebuilt on every load, then handed to
     * contactsAdapter.refresh.
     */
    private List<Phone> phoneList;
    /**
     * Overlay holding the contact picker: onAddPhoneClick shows it, and a pick or a back press
     * hides it again.
     */
    private LinearLayout phonesLayout;
    private ListView contactsListView;
    private ChatContactsAdapter contactsAdapter;
    private LinearLayout membersLayout;
    private LayoutInflater mInflater;
    private RecyclerView mRecyclerView;
    /**
     * This one list instance is given to MyRecylerViewAdapter and only mutated in place, so the
     * adapter sees new images without being replaced.
     */
    private List<String> imageList;
    private Conversation conversation;
    private MyRecylerViewAdapter myRecylerViewAdapter;
    private List<Phone> filteredPhoneList;

    /**
     * Display names are uppercased and compared with the UNICODE collation, ascending, for the
     * picker's alphabetical order.
     */
    private static final String SORT_ORDER = "UPPER(" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + ") " + "COLLATE UNICODE ASC";
    /**
     * Columns requested from the contacts phone table; getPhonesFromCursor finds each one by name
     * through getColumnIndex, so their order here does not matter.
     */
    private static final String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
    };

    /**
     * Holds one view per drawable in the thumbnail array, and each view's index equals its tag and
     * the stored background index.
     */
    private RoundedImageView[] backgroundsArray;
    /**
     * Selected background index: starts from the conversation, changes on thumbnail clicks and is
     * persisted in onPause.
     */
    private int backgroundPosition;
    /**
     * Guard for getMessageFromDbRunnable: a run that starts while this is set returns without
     * querying, and the UI-thread step clears it after the list is swapped.
     */
    private boolean threadIsStarted;
    /**
     * Member row views, appended in addPhone and removed in deleteClickListener.
     */
    private List<View> views;
    /**
     * Read from the "deleted" extra; when true the user's own row is not added and every delete
     * button is hidden.
     */
    private boolean deletedFromConversation;
    private boolean isGroup;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_settings);

        this.phoneList = new ArrayList<>();

        this.phonesLayout = (LinearLayout) findViewById(R.id.conversation_settings_phones_layout);
        this.contactsListView = (ListView) findViewById(R.id.conversation_settings_phones_listview);
        this.mRecyclerView = (RecyclerView) findViewById(R.id.conversations_settings_images);

        this.contactsAdapter = new ChatContactsAdapter(this);
        this.contactsListView.setAdapter(contactsAdapter);

        // getExtras() is dereferenced directly, so the starting intent must carry extras,
        // including "deleted" and "conversation_id".
        this.deletedFromConversation = getIntent().getExtras().getBoolean("deleted");

        this.mRecyclerView.setHasFixedSize(true);
        // Image grid of three vertical columns.
        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(gridLayoutManager);

        this.imageList = new ArrayList<>();

        myRecylerViewAdapter = new MyRecylerViewAdapter(this, imageList);
        mRecyclerView.addItemDecoration(new ListSpacingDecoration(this, R.dimen.recycler_view_space_decorator));
        mRecyclerView.setAdapter(myRecylerViewAdapter);

        LinearLayout backgroundsLayout = (LinearLayout) findViewById(R.id.conversations_settings_backgrounds_layout);
        this.mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View backgroundView = findViewById(R.id.conversations_settings_no_background);
        // The tag is the index that backgroundClickListener passes to setBackgroundSelection.
        backgroundView.setTag(0);
        backgroundView.setOnClickListener(backgroundClickListener);

        int[] resources = Utils.getImageResourcesArray(this, R.array.messages_settings_thumnail_backgrounds);
        int count = resources.length;

        this.backgroundsArray = new RoundedImageView[count];

        for (int i = 0; i < count; i++) {

            // Each thumbnail is inflated with its parent for layout parameters but not attached
            // (false), then added explicitly after its tag, listener and image are set.
            RoundedImageView roundedImageView = (RoundedImageView) this.mInflater.inflate(R.layout.messages_background_image_layout, backgroundsLayout, false);
            roundedImageView.setTag(i);
            roundedImageView.setOnClickListener(backgroundClickListener);
            roundedImageView.setImageResource(resources[i]);

            this.backgroundsArray[i] = roundedImageView;

            backgroundsLayout.addView(backgroundsArray[i]);
        }


        // A missing conversation finishes the activity; onPause checks for null because it still
        // runs in that case.
        this.conversation = Conversation.getConversationById(getIntent().getExtras().getLong("conversation_id"));
        if (this.conversation == null) {
            finish();
        } else {
            this.backgroundPosition = this.conversation.getBackgroundIndex();
            setBackgroundSelection(this.conversation.getBackgroundIndex());

            this.membersLayout = (LinearLayout) findViewById(R.id.conversation_settings_members_layout);
            this.views = new ArrayList<>();

            // The user's own row is built from Credentials rather than from the conversation, with
            // a file URI photo when a user image path exists.
            if (!this.deletedFromConversation) {
                Phone myPhone = new Phone();
                myPhone.setNumber(Credentials.getInstance().getSipPhoneNumber());
                myPhone.setDisplayName(Credentials.getInstance().getName() + " " + Credentials.getInstance().getSurname());
                String path = Utils.getUserImagePath();
                if (!TextUtils.isEmpty(path)) {
                    myPhone.setPhotoUri(Uri.fromFile(new File(Utils.getUserImagePath())).toString());
                }
                addPhone(myPhone);
            }



            // isGroup stays true unless the conversation has exactly two numbers and the other one
            // is not in the app-user string; for example, phones [own, X] with the string "/Y/"
            // set it to false.
            this.isGroup = true;

            if (this.conversation != null) {
                for (int i = 0; i < this.conversation.getPhoneList().size(); i++) {
                    // The own number is skipped here because its row was added above, or is
                    // deliberately absent when deletedFromConversation is set.
                    if (!this.conversation.getPhoneList().get(i).getNumber().equals(Credentials.getInstance().getSipPhoneNumber())) {
                        // Wrapping the number in slashes matches a whole entry of the
                        // slash-delimited string, so "/123/" does not match inside "/91234/".
                        if (conversation.getPhoneList().size() == 2 && !MyApplication.getInstance().getMyphonePhonesString().contains("/" + this.conversation.getPhoneList().get(i).getNumber() + "/")) {
                            isGroup = false;
                        }

                        addPhone(this.conversation.getPhoneList().get(i));
                    }
                }
            }


            // SMS conversations never start the contacts loader and hide the add button, so the
            // picker cannot be opened.
            if (!this.conversation.isSms()) {
                getLoaderManager().initLoader(GET_PHONES_ID, null, this);

            } else {
                findViewById(R.id.conversations_settings_add_phone).setVisibility(View.GONE);
            }

            this.contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The stored Phone for the picked number is used; id -1 means no stored record
                    // exists, so its fields are copied from the picked contact.
                    Phone phone = Phone.getPhoneByNumber(((Phone) contactsListView.getItemAtPosition(position)).getNumber());
                    if (phone.getId() == -1) {
                        phone.fillPhone(((Phone) contactsListView.getItemAtPosition(position)));
                    }

                    // The number string is captured before addPhone so updateGroup can send both
                    // the old and the new member lists.
                    String oldNumbers = conversation.getPhoneNumbersString();
                    conversation.addPhone(phone);

                    conversation.setGroup(true);

                    conversation.saveOrUpdate();

                    updateGroup(oldNumbers);

                    addPhone(phone);

                    phonesLayout.setVisibility(View.GONE);

                }
            });

            // The image query runs off the UI thread; its results are posted back through
            // runOnUiThread.
            new Thread(getMessageFromDbRunnable).start();
        }
    }

    /**
     * Builds one system message {"System":{"UpdateChatMemeber":1,"old":…,"new":…}} and publishes
     * it to every number of the longer list, old or new. On an add the new member is included, and
     * on a removal the removed member still receives it.
     */
    private void updateGroup(String oldNumbers) {
        String[] numbers = oldNumbers.split("/");
        String[] newNumbers = this.conversation.getPhoneNumbersString().split("/");
        // Both arrays come from the same delimited format, so the longer one is the superset after
        // a single add or remove.
        if (newNumbers.length > numbers.length) {
            numbers = newNumbers;
        }

        JSONObject messageJSON = new JSONObject();
        JSONObject systemJSON = new JSONObject();
        try {
            // The key is sent exactly as spelled here; renaming it changes the message format that
            // receivers see.
            systemJSON.put("UpdateChatMemeber", 1);
            systemJSON.put("old", oldNumbers);
            systemJSON.put("new", this.conversation.getPhoneNumbersString());
            messageJSON.put("System", systemJSON);
        } catch (JSONException j) {

        }
        for (String number : numbers) {
            // Splitting on "/" can produce empty strings, for example a leading slash gives an
            // empty first element, so empty entries are skipped along with the user's own number.
            if (!number.equals(Credentials.getInstance().getSipPhoneNumber()) && !TextUtils.isEmpty(number)) {
                try {
                    // Each member number is used as the MQTT topic, with QoS 1 and no retain flag;
                    // the listener and the catch are empty, so a failed publish leaves no trace
                    // here.
                    Connection.getInstance(MyApplication.getInstance()).getClient().publish(number, messageJSON.toString().getBytes(), 1, false, null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken iMqttToken) {

                        }

                        @Override
                        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {

                        }
                    });
                } catch (MqttException m) {

                }
            }
        }
    }

    Runnable getMessageFromDbRunnable = new Runnable() {
        @Override
        public void run() {
            if (!threadIsStarted) {
                threadIsStarted = true;

                // Selects at most the 20 newest messages of this conversation whose content ends
                // in .jpg, .png or .jpeg; "%%" is String.format's escape for the literal "%"
                // wildcard.
                String sql = String.format("SELECT m.* FROM %s m WHERE m.%s = %s AND (m.%s LIKE '%%.jpg' OR m.%s LIKE '%%.png' OR m.%s LIKE '%%.jpeg') ORDER BY m.create_date DESC LIMIT 20", Message.TABLE, Message.CONVERSATION_ID, conversation.getId(), Message.CONTENT, Message.CONTENT, Message.CONTENT);
                List<Map<String, Object>> rows = LMDDBHelper.getInstance().execQuery(sql);

                final List<String> images = new ArrayList<>();

                if (rows != null && rows.size() > 0) {
                    for (Map<String, Object> objectMap : rows) {
                        // The content column of each matched row is added to the grid as the image
                        // reference.
                        images.add((String) objectMap.get("content"));
                    }
                }

                // The grid's list is replaced on the UI thread, where the adapter reads it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter's list changes here on the UI thread, where the grid reads it.
                        imageList.clear();
                        imageList.addAll(images);
                        // The flag is cleared only after the swap, so a later run can query again.
                        threadIsStarted = false;
                        myRecylerViewAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };

    /**
     * Inflates one member row and appends it to membersLayout and views; rows for the own number,
     * SMS conversations or a deleted user get no delete button.
     */
    private void addPhone(Phone phone) {
        View view = mInflater.inflate(R.layout.conversation_members_layout, membersLayout, false);
        ((TextView) view.findViewById(R.id.conversation_members_name)).setText(phone.getDisplayName());

        // Only the thumbnail URI is shown; a row with an empty thumbnail URI keeps the layout's
        // default image.
        if (!TextUtils.isEmpty(phone.getPhotoThumbnailUri())) {
            ((ImageView) view.findViewById(R.id.conversation_members_image)).setImageURI(Uri.parse(phone.getPhotoThumbnailUri()));
        }

        if (this.conversation.isSms() || Credentials.getInstance().getSipPhoneNumber().equals(phone.getNumber()) || this.deletedFromConversation) {
            view.findViewById(R.id.conversation_members_delete).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.conversation_members_delete).setOnClickListener(this.deleteClickListener);
            // The Phone is stored on the delete button so deleteClickListener can read its number.
            view.findViewById(R.id.conversation_members_delete).setTag(phone);
        }

        // The row's tag is the number: deleteClickListener finds the row with findViewWithTag, and
        // openContactOnClickListener reads it back.
        view.setTag(phone.getNumber());

        ((TextView) view.findViewById(R.id.conversation_members_number)).setText(phone.getNumberWithoutParsing());

        this.views.add(view);

        view.setOnClickListener(this.openContactOnClickListener);

        this.membersLayout.addView(view);
    }


    /**
     * Sets the selection from the view's tag, redraws the borders and leaves through
     * onBackPressed; the index is saved later in onPause.
     */
    View.OnClickListener backgroundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            backgroundPosition = (Integer) v.getTag();

            setBackgroundSelection(backgroundPosition);
            // If the contact picker happens to be visible, this only hides it and the activity
            // stays open.
            onBackPressed();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // The activity finishes right away when the conversation was not found
        if (this.conversation == null) {
            return;
        }
        // The conversation is saved only when the index actually changed, which avoids a write on
        // every pause.
        if (this.conversation.getBackgroundIndex() != this.backgroundPosition) {
            this.conversation.setBackgroundIndex(this.backgroundPosition);
            this.conversation.saveOrUpdate();
        }
    }

    public void onAddPhoneClick(View view) {
        // Opens the contact picker; it is hidden again by a pick or a back press.
        phonesLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Sets up the background image borders
     *
     * @param position Background position
     */
    private void setBackgroundSelection(int position) {
        // Every border is cleared first and then only the matching index gets one; a position
        // outside the array leaves all thumbnails unbordered.
        for (int i = 0; i < this.backgroundsArray.length; i++) {
            RoundedImageView roundedImageView = this.backgroundsArray[i];
            roundedImageView.setBorderWidth(0.0F);

            if (i == position) {
                roundedImageView.setBorderWidth(R.dimen.messages_background_border_width);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses the contact picker and only leaves the activity when the picker is
        // not showing.
        if (phonesLayout.getVisibility() == View.VISIBLE) {
            phonesLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
            // Replaces the default exit transition with the app's slide-out animation.
            overridePendingTransition(R.anim.none, R.anim.left_to_right_out);
        }
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case GET_PHONES_ID:
                // A null loader is returned when WRITE_CONTACTS is not granted.
                int hasWriteContactsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
                if (hasWriteContactsPermission == PackageManager.PERMISSION_GRANTED) {
                    loader = new CursorLoader(this, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, null, null, SORT_ORDER);
                }

                break;

            default:
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case GET_PHONES_ID:
                // Every finished load rebuilds the picker list from the new cursor.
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
                // On reset the list is cleared and the adapter refreshed with an empty list.
                getPhonesFromCursor(null);
                break;

            default:
                break;
        }
    }

    /**
     * Keeps only contacts whose parsed number appears in the app-user string. A number without "+"
     * and longer than seven characters gets the local prefix prepended, for example "555123456"
     * becomes the prefix followed by "555123456", while a seven-character number is left as is.
     * The number is then mapped through the mobile list and duplicates are dropped.
     */
    private void getPhonesFromCursor(Cursor cursor) {
        this.phoneList.clear();
        HashMap<String, String> addedPhone = new HashMap<>();
        if (cursor != null) {
            // The loader owns the cursor and may hand it back again (after a configuration change),
            // so it is read from the start and left open.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if (MyApplication.getInstance().getMyphonePhonesString().contains(Utils.parsePhoneNumber(number) + "/")) {
                    number = Utils.parsePhoneNumber(number);

                    if (!number.startsWith("+") && number.length() > 7) {
                        number = Credentials.getInstance().getLocalPhoneNumber() + number;
                    }

                    // A number whose parsed form is a key in the mobile list is replaced by the
                    // value it maps to.
                    if (MyApplication.getInstance().getMyphoneMobileList().containsKey(Utils.parsePhoneNumber(number))) {
                        number = MyApplication.getInstance().getMyphoneMobileList().get(Utils.parsePhoneNumber(number));
                    }

                    // The first contact row for a number wins, and later rows with the same number
                    // are skipped.
                    if (!addedPhone.containsKey(Utils.parsePhoneNumber(number))) {
                        addedPhone.put(number, number);
                        Phone phone = new Phone();

                        phone.setNumber(number);

                        phone.setContactId(cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)));
                        // The display name is trimmed so stray spaces don't show in the picker.
                        phone.setDisplayName(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)).trim());
                        phone.setPhotoUri(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI)));

                        phoneList.add(phone);
                    }
                }
            }
        }

        // The adapter is refreshed even with a null cursor, which leaves the picker empty.
        this.contactsAdapter.refresh(phoneList);
    }

    /**
     * Removes the tagged member from the conversation, saves it, notifies members through
     * updateGroup, then drops the row from both the layout and views.
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Phone phone = (Phone) v.getTag();

            // The list is captured before removal, so the removed member is still in the longer
            // list that updateGroup publishes to.
            String oldNumbers = conversation.getPhoneNumbersString();
            conversation.removePhone(phone.getNumber());
            conversation.setGroup(true);

            conversation.saveOrUpdate();

            updateGroup(oldNumbers);

            View view = membersLayout.findViewWithTag(phone.getNumber());

            membersLayout.removeView(view);
            views.remove(view);

        }
    };

    /**
     * Opens contact details for a member row whose number matches a conversation phone with a real
     * contact id; rows with id -1, such as the user's own, do nothing.
     */
    View.OnClickListener openContactOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String number = (String) v.getTag();

            for (int i = 0; i < conversation.getPhoneList().size(); i++) {
                if (conversation.getPhoneList().get(i).getNumber().equals(number)
                        && conversation.getPhoneList().get(i).getContactId() != -1) {
                    Intent intent = new Intent(ConversationSettingsActivity.this, ContactDetailsActivity.class);
                    intent.putExtra("contact_id", conversation.getPhoneList().get(i).getContactId());
                    startActivity(intent);
                }
            }
        }
    };
}
