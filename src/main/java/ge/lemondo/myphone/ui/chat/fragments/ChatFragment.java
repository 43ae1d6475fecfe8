/*
 * Shows one conversation of the hosting ChatActivity: a top bar with title, call, settings and
 * back buttons above a list of messages. Stored messages are read from the local database in pages
 * of 20, newest first, on a background thread. Each page is prepended on the UI thread, and the
 * next older page is requested when the user scrolls to the top. The fields currentId, dbIsEmpty
 * and threadIsStarted hold the paging state. Incoming messages arrive through a local broadcast
 * while the fragment is resumed and are appended, as are the user's own messages through
 * addOutgoingMessage. messageList is the one instance that the adapter also reads.
 */
package ge.lemondo.myphone.ui.chat.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.db.LMDDBHelper;
import ge.lemondo.myphone.models.Conversation;
import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.models.Message;
import ge.lemondo.myphone.models.Phone;
import ge.lemondo.myphone.sip.CallManager;
import ge.lemondo.myphone.ui.chat.activities.ChatActivity;
import ge.lemondo.myphone.ui.chat.activities.ConversationSettingsActivity;
import ge.lemondo.myphone.ui.chat.adapters.ChatMessagesAdapter;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChatFragment extends Fragment {

    /**
     * Request code used when the conversation settings screen is started for a result.
     */
    private static final int MESSAGES_SETTINGS_ID = 15;
    private ChatActivity mActivity;
    private ListView messagesListView;
    private ChatMessagesAdapter messagesAdapter;
    private ClipboardManager clipboard;
    /**
     * True from the moment a page load is started until its rows have been added on the UI thread.
     */
    private boolean threadIsStarted;
    /**
     * Set when a query returns no rows, which stops further loads until onActivityCreated or
     * onHiddenChanged resets it.
     */
    private boolean dbIsEmpty;
    /**
     * Id of the oldest message loaded so far. At Long.MAX_VALUE nothing is loaded yet, so the
     * first query's "_id < currentId" condition matches the newest messages.
     */
    private long currentId = Long.MAX_VALUE;
    private View headerView;
    /**
     * True when the user's own SIP number is not among the conversation's participants.
     */
    private boolean deletedFromConversation;
    private List<Message> messageList;
    private Dialog mDialog;
    private ImageView mImageView;
    private View rootView;
    private ImageView callImageView;
    private TextView footerView;

    public static ChatFragment newInstance() {
        Bundle args = new Bundle();
        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        rootView.findViewById(R.id.chat_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, ConversationSettingsActivity.class);
                // The settings screen receives the conversation id and whether the user is still a
                // participant.
                intent.putExtra("conversation_id", mActivity.getConversation().getId());
                intent.putExtra("deleted", deletedFromConversation);
                startActivityForResult(intent, MESSAGES_SETTINGS_ID);
                mActivity.overridePendingTransition(R.anim.right_to_left_in, R.anim.none);
            }
        });
        // Inflated without a parent because it is added as a list header. It holds the progress
        // indicator that is shown while a page loads.
        headerView = inflater.inflate(R.layout.chat_list_header_view, null, false);
        callImageView = (ImageView) rootView.findViewById(R.id.chat_call);
        callImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // call the first participant that is not the current user
                for(int i = 0; i < mActivity.getConversation().getPhoneList().size(); i++){
                    if(mActivity.getConversation().getPhoneList().get(i).getNumber().equals(Credentials.getInstance().getSipPhoneNumber()))
                        continue;

                    // A call is only placed when none is active. Either way the loop breaks, so
                    // only the first participant other than the user is ever considered.
                    if( CallManager.getInstance().getActiveCall() == null) {
                        CallManager.getInstance().makeCall(mActivity.getConversation().getPhoneList().get(i).getNumber());
                    }

                    break;
                }
            }
        });
        rootView.findViewById(R.id.chat_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
        messagesListView = (ListView) rootView.findViewById(R.id.chat_listview);
        // This instance is handed to the adapter in onActivityCreated. The loader thread's pages
        // join it on the UI thread.
        messageList = new ArrayList<Message>();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mActivity is first set here. The click listeners registered in onCreateView use it, and
        // they can only fire after this has run.
        mActivity = (ChatActivity) getActivity();
        mDialog = new Dialog(mActivity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (mDialog.getWindow() != null)
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mDialog.setContentView(R.layout.image_dialog_layout);
        mImageView = (ImageView) mDialog.findViewById(R.id.iv_dialog);
        // The adapter gets the same list the loader prepends to, so notifyDataSetChanged alone
        // brings in a new page.
        messagesAdapter = new ChatMessagesAdapter(mActivity, messageList);

        // Empty text footer, which the receiver clears again when a chat message arrives.
        footerView = new TextView(mActivity);
        // Header and footer are added before setAdapter, which older Android versions require for
        // ListView headers.
        messagesListView.addFooterView(footerView);
        messagesListView.addHeaderView(headerView);
        messagesListView.setAdapter(messagesAdapter);
        setChatTitle();

        messagesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // load older messages when scrolled to the top
                if (firstVisibleItem == 0 && visibleItemCount < totalItemCount) {
                    // currentId drops below Long.MAX_VALUE only after a first page has loaded, so
                    // scrolling cannot start paging early. loadMessages itself also ignores calls
                    // while a load runs or after the database reported no more rows.
                    if (currentId < Long.MAX_VALUE)
                        loadMessages();
                }
            }
        });

        clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);

        messagesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include the header and footer, whose items are not Message objects, so
                // the instanceof check skips them.
                if(position < messagesListView.getCount() && messagesListView.getItemAtPosition(position) instanceof Message){
                    ClipData clipData = ClipData.newPlainText(((Message) messagesListView.getItemAtPosition(position)).getContent(), ((Message) messagesListView.getItemAtPosition(position)).getContent());
                    clipboard.setPrimaryClip(clipData);
                    Toast.makeText(mActivity, "Message is saved to clipboard", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (messagesListView.getItemAtPosition(position) != null
                        && messagesListView.getItemAtPosition(position) instanceof Message) {
                    String messageText = ((Message) messagesListView.getItemAtPosition(position)).getContent();
                    if (Utils.isImageUrl(messageText)) {
                        if (!messageText.startsWith("http://") && !messageText.startsWith("https://"))
                            messageText = "http://" + messageText;

                        mDialog.show();
                        Picasso.with(view.getContext()).load(messageText).into(mImageView);
                    }
                }
            }
        });

        // The conversation is marked read, and a local broadcast asks for it to be saved.
        mActivity.getConversation().setRead(true);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(new Intent("ge.lemondo.myphone.conversation_save"));

        // Cleared so the first load runs even if an earlier view had exhausted the database.
        dbIsEmpty = false;
        loadMessages();

        // Assume the user has left until their own number is found among the participants.
        deletedFromConversation = true;
        for(int i = 0; i < mActivity.getConversation().getPhoneList().size(); i++){
            if(mActivity.getConversation().getPhoneList().get(i).getNumber().equals(Credentials.getInstance().getSipPhoneNumber())) {
                deletedFromConversation = false;
                break;
            }
        }

        if(deletedFromConversation)
            mActivity.setSendMessagesLayoutVisibility(false);
    }

    /**
     * Also called from the broadcast receiver after the participants change, so the title tracks
     * the current conversation.
     */
    public void setChatTitle(){
        ((TextView)rootView.findViewById(R.id.chat_title)).setText(mActivity.getConversation().getPhoneTitles());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // When shown again, the empty flag is reset and loading continues from currentId, which is
        // not reset. The next older page is fetched, not the newest messages again.
        if(!hidden) {
            setChatTitle();
            dbIsEmpty = false;
            loadMessages();
        }
    }

    Runnable getMessageFromDbRunnable = new Runnable() {
        @Override
        public void run() {
            List<Map<String, Object>> rows;
            // Selects up to 20 messages of this conversation with an id below the cursor, newest
            // created first. For example, the first run uses Long.MAX_VALUE, and if the oldest of
            // the 20 rows returned has id 341, the next run asks for ids below 341.
            String sql = String.format("SELECT m.* FROM %s m WHERE m.%s = %s AND m.%s < %s ORDER BY m.create_date DESC LIMIT 20",
                    Message.TABLE,
                    Message.CONVERSATION_ID,
                    mActivity.getConversation().getId(),
                    Message._ID,
                    currentId);
            rows = LMDDBHelper.getInstance()
                    .execQuery(sql);

            int count = 0;
            final List<Message> page = new ArrayList<>();
            if (rows != null && rows.size() > 0) {
                for (Map<String, Object> objectMap : rows) {
                    Message message = new Message();
                    // Values are read through toString, so the parsing works whatever numeric type
                    // the helper returns for a column.
                    message.setId(Long.valueOf(objectMap.get("_id").toString()));
                    message.setSms(Integer.valueOf(objectMap.get("is_sms").toString()) > 0);
                    message.setContent((String) objectMap.get("content"));
                    message.setConversationId(Long.valueOf(objectMap.get("conversation_id").toString()));
                    message.setType(Integer.valueOf(objectMap.get("type").toString()));
                    message.setCreateDate(new Date(Long.valueOf(objectMap.get("create_date").toString())));

                    // The sender is looked up by phone id separately for each row.
                    Phone phone = Phone.getPhoneById(Long.valueOf(objectMap.get("phone_id").toString()));
                    message.setPhone(phone);
                    // rows come newest first, so older messages are prepended
                    page.add(0, message);
                }
                count = rows.size();
            } else
                dbIsEmpty = true;

            // Because rows were inserted at index 0, page.get(0) is the oldest row of this page,
            // and its id becomes the cursor for the next query.
            if(page.size() > 0)
                currentId = page.get(0).getId();

            final int finalCount = count;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Transcript mode is turned off so that prepending older messages does not
                    // scroll the list to the bottom.
                    messagesListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                    messageList.addAll(0, page);
                    headerView.findViewById(R.id.pd_chat_list_header).setVisibility(View.GONE);
                    messagesAdapter.notifyDataSetChanged();
                    if (finalCount > 0 && messagesListView.getCount() > 0) {
                        // With the header at position 0, a page of 20 takes positions 1 to 20.
                        // Selecting position 19 keeps the view near the message that was at the
                        // top before, instead of jumping to the start of the new page.
                        messagesListView.setSelection(finalCount - 1);
                    }
                    // Cleared only after the page is in the list, so a scroll event during the
                    // update cannot start a second query with an old cursor.
                    threadIsStarted = false;
                }
            });
        }
    };

    BroadcastReceiver messageReceivedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                String mqttMessage = intent.getStringExtra("message");
                JSONObject jsonObject = new JSONObject(mqttMessage);

                // A "System" payload carries the new participant numbers. The conversation is
                // swapped, and the send bar is shown only if the user's own number is still among
                // them.
                if (jsonObject.has("System")) {
                    String newNumbers = jsonObject.getJSONObject("System").getString("new");
                    Conversation newConversation = Conversation.getConversationByNumbers(newNumbers);
                    mActivity.setConversation(newConversation);
                    if(!newNumbers.contains(Credentials.getInstance().getSipPhoneNumber())){
                        mActivity.setSendMessagesLayoutVisibility(false);
                    } else{
                        mActivity.setSendMessagesLayoutVisibility(true);
                    }
                    setChatTitle();

                } else if (jsonObject.has("Message")) {
                    jsonObject = jsonObject.getJSONObject("Message");
                    footerView.setText("");
                    String to = jsonObject.getString("to");
                    String from = jsonObject.getString("from");

                    // Only messages sent by someone else to this conversation's number string are
                    // added. The user's own messages come in through addOutgoingMessage.
                    if(!from.equals(Credentials.getInstance().getSipPhoneNumber()) && mActivity.getConversation().getPhoneNumbersString().equals(to)){
                        Message message = new Message();
                        message.setContent(jsonObject.getString("text"));
                        message.setPhone(Phone.getPhoneByNumber(jsonObject.getString("from")));
                        message.setType(1);
                        // Always-scroll transcript mode makes the list follow the message just
                        // appended.
                        messagesListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                        messagesAdapter.addMessage(message);
                    }
                }
            } catch (Exception ex) {
                // Any malformed payload, or any failure while handling it, is printed and that
                // broadcast is ignored.
                ex.printStackTrace();
            }
        }
    };

    public void loadMessages() {
        if(dbIsEmpty || threadIsStarted)
            return;

        // Shows the header's progress indicator. The loader hides it again on the UI thread.
        headerView.findViewById(R.id.pd_chat_list_header).setVisibility(View.VISIBLE);

        // Set here on the UI thread, so a second call before the thread runs starts no second load.
        threadIsStarted = true;
        new Thread(getMessageFromDbRunnable).start();
    }

    @Override
    public void onResume() {
        super.onResume();


        // The window background comes from the conversation's background index into an array
        // resource.
        mActivity.getWindow().setBackgroundDrawableResource(Utils.getImageResourceIdFromArray(mActivity, mActivity.getConversation().getBackgroundIndex(), R.array.messages_settings_backgrounds));

        // The call button is hidden for groups with more than two participants, since a call only
        // goes to one number.
        if(mActivity.getConversation().getPhoneList().size() > 2){
            callImageView.setVisibility(View.GONE);
        } else{
            callImageView.setVisibility(View.VISIBLE);
        }

        // Dismisses this conversation's notification, whose id is the conversation id cast to int.
        MyApplication.getInstance().cancelNotification((int)mActivity.getConversation().getId());

        // Registered in onResume and unregistered in onPause, so incoming messages are appended
        // only while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceivedBroadcastReceiver, new IntentFilter("ge.lemondo.myphone.mqtt_message_received"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceivedBroadcastReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mActivity.getWindow().setBackgroundDrawable(null);
        // Empties the list shared with the adapter, so a new view starts without the old messages.
        messageList.clear();
    }

    public void addOutgoingMessage(Message message){
        // Always-scroll transcript mode makes the list follow the message the user just sent.
        messagesListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        messagesAdapter.addMessage(message);
    }
}
