/*
 * Lists the app-wide conversations held by MyApplication, narrowed by a search text and by an
 * All/Chat/SMS tab. Every refresh passes through filterConversation, which refills
 * filteredConversationList in place before the adapter is refreshed. Rows open ChatActivity, and
 * swiping a row reveals a delete action and, for rows of view type 1, a call action. A local
 * broadcast re-runs the filter when conversations are saved, and another re-reads the tab labels
 * after a language change. Views and the update receiver are set up in onCreateView, while the
 * adapter and list handlers are set up in onActivityCreated.
 */
package ge.lemondo.myphone.ui.navigation.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.Conversation;
import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.models.Phone;
import ge.lemondo.myphone.sip.CallManager;
import ge.lemondo.myphone.ui.chat.activities.ChatActivity;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.navigation.MainActivity;
import ge.lemondo.myphone.ui.navigation.adapters.ConversationsAdapter;
import ge.lemondo.myphone.ui.navigation.views.SearchEditText;
import ge.lemondo.myphone.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MessagesListFragment extends Fragment {
    private View rootView;
    private SwipeMenuListView conversationsListView;
    private TextView allTextView, smsTextView, chatTextView;
    private SearchEditText filterEditText;

    /**
     * The selected tab: 0 is All, 1 is Chat and 2 is SMS, as set by filterClickListener and read
     * by filterConversation.
     */
    private int shownTabPosition;

    private MainActivity mActivity;

    /**
     * One list is created in onCreateView, cleared and refilled by filterConversation, then handed
     * to the adapter on each refresh.
     */
    private List<Conversation> filteredConversationList;
    private ConversationsAdapter mAdapter;

    public static MessagesListFragment newInstance() {
        return new MessagesListFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (MainActivity) getActivity();

        // The search watcher and the click and receiver handlers from onCreateView call
        // mAdapter.refresh, so they depend on this adapter existing.
        mAdapter = new ConversationsAdapter(mActivity);
        conversationsListView.setAdapter(mAdapter);

        //setOnItemClickListener
        conversationsListView.setOnItemClickListener((parent, view, position, id) -> {
            // The clicked conversation's id is passed to ChatActivity with is_new false, so an
            // existing chat is opened.
            Intent intent = new Intent(mActivity, ChatActivity.class);
            intent.putExtra("conversation_id", ((Conversation) conversationsListView.getItemAtPosition(position)).getId());
            intent.putExtra("is_new", false);
            startActivity(intent);
        });

        // Builds each row's swipe actions. Rows of view type 1 get a call item with id 1 ahead of
        // the delete item, and every row gets the delete item with id 0. The click handler below
        // switches on these ids.
        SwipeMenuCreator creator = menu -> {
            switch (menu.getViewType()) {
                case 1:
                    SwipeMenuItem callItem = new SwipeMenuItem(mActivity.getApplicationContext());
                    callItem.setId(1);
                    callItem.setBackground(new ColorDrawable(Utils.getColor(mActivity, R.color.grey_9)));
                    callItem.setIcon(R.drawable.call_from_message);
                    callItem.setWidth((int) Utils.dipToPx(mActivity, 90));
                    menu.addMenuItem(callItem);
                    break;
            }
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        mActivity.getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Utils.getColor(mActivity, R.color.red)));
                deleteItem.setId(0);
                // set a icon
                deleteItem.setIcon(R.drawable.delete_viber);
                // set item width
                deleteItem.setWidth((int) Utils.dipToPx(mActivity, 90));
                // add to menu
                menu.addMenuItem(deleteItem);

        };
        // set creator
        conversationsListView.setMenuCreator(creator);
        conversationsListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                return true;
            }
        });

        // While a finger moves on the list, the parent is asked not to intercept, so a horizontal
        // swipe stays with the list. On up or cancel, interception is allowed again.
        View.OnTouchListener touchListener = (v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    conversationsListView.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    conversationsListView.getParent().requestDisallowInterceptTouchEvent(false);
            }
            // Returning false lets the list still handle the event itself, including the swipe
            // menu.
            return false;
        };
        conversationsListView.setOnTouchListener(touchListener);

        conversationsListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                SwipeMenuItem item = menu.getMenuItem(index);
                // Dispatches on the id given by the menu creator: 0 deletes and 1 calls.
                switch (item.getId()) {
                    case 0:
                        // The "yes" action is wired to the negative button and "cancel" to the
                        // positive one. The dialog cannot be dismissed without choosing.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(R.string.delete_message)
                                .setIcon(0)
                                .setNegativeButton(R.string.yes,new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The row is looked up again by its swipe position when
                                        // "yes" is pressed.
                                        Conversation currentConversation = (Conversation)conversationsListView.getItemAtPosition(position);
                                        // The conversation is dropped from the shared list before
                                        // refiltering, so the refreshed list no longer shows it.
                                        MyApplication.getInstance().getConversationList().remove(currentConversation);
                                        filterConversation(filterEditText.getText().toString().trim());
                                        currentConversation.delete();
                                        mAdapter.refresh(filteredConversationList);

                                    }
                                }).setPositiveButton(R.string.cancel, null).setCancelable(false);
                        builder.create().show();
                    return true;
                    case 1:
                        // A call is placed only for a conversation with exactly two phones. The
                        // number called is whichever one differs from the user's SIP number: for
                        // [own, 555] it calls 555, and for [555, own] it also calls 555.
                        Conversation currentConversation = (Conversation) conversationsListView.getItemAtPosition(position);
                        // Call the other participant of a one-to-one conversation
                        if (currentConversation.getPhoneList().size() == 2) {
                            if (!currentConversation.getPhoneList().get(0).getNumber().equals(Credentials.getInstance().getSipPhoneNumber())) {
                                CallManager.getInstance().makeCall(currentConversation.getPhoneList().get(0).getNumber());
                            } else {
                                CallManager.getInstance().makeCall(currentConversation.getPhoneList().get(1).getNumber());
                            }
                        }
                        break;
                }
                return false;
            }
        });
    }

    public void closeSwipeMenu() {
        // The list view exists only after onCreateView, so this can be called safely before then.
        if(conversationsListView != null) {
            conversationsListView.smoothCloseMenu();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refilters on each resume so that changes to the shared conversation list made while away
        // are shown.
        filterConversation(filterEditText.getText().toString().trim());
        mAdapter.refresh(filteredConversationList);

        // Registered here and unregistered in onPause, so label updates only arrive while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                languageChangeBroadcastReceiver,
                new IntentFilter("ge.lemondo.myphone.change_language"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(conversationsUpdateReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The update receiver is registered in onCreateView and removed when the activity is
        // finishing or the view is destroyed, so it keeps refreshing while paused.
        if(mActivity.isFinishing()) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(conversationsUpdateReceiver);
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(languageChangeBroadcastReceiver);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_messages, container, false);

        // The tab views are found by tags equal to their localized names, and filterClickListener
        // compares against the same strings.
        allTextView = (TextView) rootView.findViewWithTag(getString(R.string.all));
        smsTextView = (TextView) rootView.findViewWithTag(getString(R.string.sms));
        chatTextView = (TextView) rootView.findViewWithTag(getString(R.string.chat));

        conversationsListView = (SwipeMenuListView) rootView.findViewById(R.id.messages_conversations_list);

        filterEditText = (SearchEditText) rootView.findViewById(R.id.contacts_search_edit_text);

        // Every change to the search text refilters by the trimmed text and refreshes the list.
        filterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterConversation(s.toString().trim());
                mAdapter.refresh(filteredConversationList);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        allTextView.setOnClickListener(filterClickListener);
        chatTextView.setOnClickListener(filterClickListener);
        smsTextView.setOnClickListener(filterClickListener);
        // All starts out selected, which matches the default shownTabPosition of 0.
        allTextView.setSelected(true);

        // The Boolean tags become the is_group extra in createConversationOnClickListener: false
        // for the single-chat button and true for the group button.
        rootView.findViewById(R.id.messages_create_conversation).setTag(false);
        rootView.findViewById(R.id.messages_create_group_conversation).setTag(true);
        rootView.findViewById(R.id.messages_create_conversation).setOnClickListener(createConversationOnClickListener);
        rootView.findViewById(R.id.messages_create_group_conversation).setOnClickListener(createConversationOnClickListener);

        filteredConversationList = new ArrayList<>();

        // Stays registered while the fragment is paused. It is removed in onDestroyView, or
        // earlier in onPause when the activity is finishing.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                conversationsUpdateReceiver,
                new IntentFilter("ge.lemondo.myphone.conversation_save"));

        return rootView;
    }

    View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tab is identified by comparing its tag with the current localized name. The
            // language receiver rewrites the tags so these comparisons keep matching after a
            // language change.
            String clickedTabName = (String) v.getTag();
            if(clickedTabName.equals(getString(R.string.all))) {
                if(shownTabPosition != 0) {
                    shownTabPosition = 0;
                    allTextView.setSelected(true);
                    smsTextView.setSelected(false);
                    chatTextView.setSelected(false);
                }
            } else  if(clickedTabName.equals(getString(R.string.chat))) {
                if(shownTabPosition != 1) {
                    shownTabPosition = 1;
                    allTextView.setSelected(false);
                    chatTextView.setSelected(true);
                    smsTextView.setSelected(false);
                }
            } else  if(clickedTabName.equals(getString(R.string.sms))) {
                if(shownTabPosition != 2) {
                    shownTabPosition = 2;
                    allTextView.setSelected(false);
                    chatTextView.setSelected(false);
                    smsTextView.setSelected(true);
                }
            }
            // The filter runs on every tab click, even when the selected tab is clicked again.
            filterConversation(filterEditText.getText().toString().trim());
            mAdapter.refresh(filteredConversationList);
        }
    };

    View.OnClickListener createConversationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is unboxed from the Boolean set in onCreateView. A view without that tag
            // would fail here.
            boolean isGroup = (boolean) v.getTag();

            Intent intent = new Intent(mActivity, ChatActivity.class);
            intent.putExtra("is_new", true);
            intent.putExtra("is_group", isGroup);
            startActivity(intent);
        }
    };

    BroadcastReceiver languageChangeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the label and the tag are reloaded, since the tag is what filterClickListener
            // compares.
            smsTextView.setText(R.string.sms);
            smsTextView.setTag(getString(R.string.sms));

            allTextView.setText(R.string.all);
            allTextView.setTag(getString(R.string.all));

            chatTextView.setText(R.string.chat);
            chatTextView.setTag(getString(R.string.chat));
        }
    };

    BroadcastReceiver conversationsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            filterConversation(filterEditText.getText().toString().trim());
            mAdapter.refresh(filteredConversationList);
        }
    };

    /**
     * Refills filteredConversationList from MyApplication's conversation list, keeping its order.
     * A conversation is kept if its last message contains the filter, ignoring case. Otherwise it
     * is kept if a participant other than the user matches by display name, ignoring case, or by
     * number. Lastly the tab filter is applied.
     */
    private void filterConversation(String filterSequence) {
        filteredConversationList.clear();
        // Both sides are lowercased before matching, so "Ann" matches a participant named "Anna".
        // Numbers are compared as typed.
        filterSequence = filterSequence.toLowerCase();
        // An empty filter keeps every conversation, and only the tab filter applies to it.
        if(!TextUtils.isEmpty(filterSequence)) {
            for (int i = 0; i < MyApplication.getInstance().getConversationList().size(); i ++) {
                Conversation conversation = MyApplication.getInstance().getConversationList().get(i);
                if (!TextUtils.isEmpty(conversation.getLastMessage())) {
                    if (conversation.getLastMessage().toLowerCase().contains(filterSequence)) {
                        filteredConversationList.add(conversation);
                        // A conversation is added at most once: it is skipped here after a message
                        // match, and the loop below stops after the first matching participant.
                        continue;
                    }
                }
                    // Match other participants by name or number
                    for (int j = 0; j < conversation.getPhoneList().size(); j++) {
                        Phone phone = conversation.getPhone(j);
                        // The user's own SIP number is excluded, so typing part of it does not
                        // match every conversation.
                        if (!phone.getNumber().equals(Credentials.getInstance().getSipPhoneNumber())) {
                            if (phone.getDisplayName().toLowerCase().contains(filterSequence) || phone.getNumber().contains(filterSequence)) {
                                filteredConversationList.add(conversation);
                                break;
                            }
                        }
                    }
                }

        } else {
            filteredConversationList.addAll(MyApplication.getInstance().getConversationList());
        }
        // The Chat tab keeps the conversations that are not SMS, the SMS tab the SMS ones.
        if (shownTabPosition != 0) filteredConversationList.removeIf(c -> c.isSms() != (shownTabPosition == 2));

    }
}
