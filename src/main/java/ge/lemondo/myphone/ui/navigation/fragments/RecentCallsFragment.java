/*
 * Shows the signed-in user's call history as a swipeable list with an all-calls tab and a
 * missed-calls tab. A CursorLoader queries the recent-call provider, and onLoadFinished folds
 * adjacent matching rows into groups that it stores in the application-wide list from
 * MyApplication. Both adapters are then refreshed from that shared list. Item clicks, long clicks
 * and the host's edit button drive a selection mode kept in the all-calls adapter and mirrored in
 * MainActivity. onCreateView must run before onActivityCreated, which creates the adapters and
 * starts the loader whose callbacks use them.
 */
package ge.lemondo.myphone.ui.navigation.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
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
import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.models.RecentCall;
import ge.lemondo.myphone.sip.CallManager;
import ge.lemondo.myphone.ui.chat.activities.ChatActivity;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.navigation.MainActivity;
import ge.lemondo.myphone.ui.navigation.adapters.RecentCallsAdapter;
import ge.lemondo.myphone.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RecentCallsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Columns requested from RecentCall.CONTENT_URI; each returned row is turned into a RecentCall
	 * by RecentCall.getRecentCallFromCursor.
	 */
	@SuppressLint("InlinedApi")
	private static final String[] PROJECTION = { "_id",
			"user_name", "contact_lookup",
			"number", "call_type",
			"date", "duration",
			"display_name", "photo_thumb_uri",
			"photo_uri", "group_id",
			"phone_label", "contact_id" };

	private SwipeMenuListView recentCallsListView;

	/**
	 * The all-calls adapter also holds the edit-mode selection, which is used even while the
	 * missed-calls adapter is attached.
	 */
	private RecentCallsAdapter mAllCallsAdapter, mMissedCallsAdapter;

	/**
	 * The only loader id this fragment starts, and the only one its loader callbacks act on.
	 */
	private static final int ALL_RECENT_CALL_ID = 0;

	TextView allTextView, missedTextView;
	/**
	 * True while mAllCallsAdapter is attached; the filter listener uses it to ignore taps on the
	 * tab already shown.
	 */
	boolean isAllRecentsShown;

	/**
	 * Set in onActivityCreated and null before it, so the listeners and loader callbacks that use
	 * it depend on that order.
	 */
	private MainActivity mActivity;

	public static RecentCallsFragment newInstance() {
		return new RecentCallsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_recent_calls,
				container, false);
		recentCallsListView = (SwipeMenuListView) rootView
				.findViewById(R.id.recent_calls_listview);
		// During a move the enclosing parent is told not to intercept touches, so a horizontal
		// swipe opens the row menu instead of being taken by the parent; up or cancel gives
		// interception back. Returning false lets the list still handle every event.
		recentCallsListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					recentCallsListView.getParent()
							.requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					recentCallsListView.getParent()
							.requestDisallowInterceptTouchEvent(false);
					break;
				default:
					break;
				}
				return false;
			}
		});

		// The tab views are found by tag, and the filter listener compares these same tag strings.
		allTextView = (TextView) rootView.findViewWithTag("all");
		missedTextView = (TextView) rootView.findViewWithTag("missed");

		allTextView.setOnClickListener(filterClickListener);
		missedTextView.setOnClickListener(filterClickListener);

		// showing all Recent Calls
		isAllRecentsShown = true;
		// Matches the adapter attached in onActivityCreated, so the selected tab and the list
		// agree at start.
		allTextView.setSelected(true);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The host must be a MainActivity, or this cast throws a ClassCastException.
		mActivity = (MainActivity) RecentCallsFragment.this.getActivity();

		mAllCallsAdapter = new RecentCallsAdapter(mActivity);
		mMissedCallsAdapter = new RecentCallsAdapter(mActivity);

		recentCallsListView.setAdapter(mAllCallsAdapter);
		recentCallsListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					@SuppressWarnings("unchecked")
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Each list item is a List<RecentCall> group; with rows loaded newest
						// first, get(0) is the group's most recent call, whose number is dialled.
						if (!mAllCallsAdapter.isEditMode()) {
							
							List<RecentCall> list = (List<RecentCall>) RecentCallsFragment.this.recentCallsListView.getItemAtPosition(position);
							CallManager.getInstance().makeCall(
									list.get(0).getNumber());
						} else {
							// Selecting can switch edit mode off, for example when the last
							// selection is cleared, so the mode is checked again before the
							// activity is updated.
							// The group is selected where it stands in the full list, also when
							// the missed calls are shown.
							mAllCallsAdapter.selectRecentCall(MyApplication.getInstance().getRecentCalls().indexOf(recentCallsListView.getItemAtPosition(position)));
							if (mAllCallsAdapter.isEditMode()) {
								mActivity.setEditMode(true, "Choose Call",
										mAllCallsAdapter
												.selectedRecentCallCount());
							} else {
								mActivity.setEditMode(false, null, 0);
							}
						}
					}
				});

		((MainActivity) RecentCallsFragment.this.getActivity())
				.setEditOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String tag = (String) v.getTag();
						if (RecentCallsFragment.this
								.getString(R.string.remove).equals(tag)) {
							mAllCallsAdapter.removeSelectedRecentCall();
							// The removed groups are left empty in the shared list: they leave it,
							// and the missed calls' list and positions are rebuilt from it.
							MyApplication.getInstance().getRecentCalls().removeIf(List::isEmpty);
							mMissedCallsAdapter.refreshAdapter(true);
							((MainActivity) RecentCallsFragment.this
									.getActivity()).setEditMode(false, "", 0);
						}
					}
				});

		// Recent call menu.
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// The message item has id 1 and the delete item id 0; onMenuItemClick switches on
				// these ids. Each item is 90dp wide.
				SwipeMenuItem messageItem = new SwipeMenuItem(
						mActivity.getApplicationContext());
				messageItem.setId(1);
				messageItem.setBackground(new ColorDrawable(Utils.getColor(
						mActivity, R.color.grey_9)));
				messageItem.setIcon(R.drawable.replay_message_selector);
				messageItem.setWidth((int) Utils.dipToPx(mActivity, 90));
				menu.addMenuItem(messageItem);

				SwipeMenuItem deleteItem = new SwipeMenuItem(
						mActivity.getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Utils.getColor(
						mActivity, R.color.red)));
				deleteItem.setId(0);
				deleteItem.setIcon(R.drawable.delete_viber);
				deleteItem.setWidth((int) Utils.dipToPx(mActivity, 90));
				menu.addMenuItem(deleteItem);
			}
		};
		recentCallsListView.setMenuCreator(creator);

		recentCallsListView
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
					@SuppressWarnings("unchecked")
					@Override
					public boolean onMenuItemClick(int position, SwipeMenu menu,
							int index) {

						SwipeMenuItem menuItem = menu
								.getMenuItem(index);
						// The group behind the swiped row, taken from whichever adapter is
						// attached.
						final List<RecentCall> recentCallList = (List<RecentCall>) RecentCallsFragment.this.recentCallsListView
								.getItemAtPosition(position);

						switch (menuItem.getId()) {
						case 0:

							// The yes answer sits on the negative button and cancel on the
							// positive one. The second setIcon(0) replaces the alert icon set just
							// before it, and setCancelable(false) means only the two buttons close
							// the dialog.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									RecentCallsFragment.this.mActivity)
									.setIcon(
											android.R.drawable.ic_dialog_alert)
									.setMessage(R.string.delete_recent_call)
									.setIcon(0)
									.setNegativeButton(
											R.string.yes,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {

													// The group leaves the shared list first and each
													// call in it is deleted. Both adapters are then
													// rebuilt from the shared list, so the row
													// disappears from either tab.
													MyApplication
															.getInstance()
															.getRecentCalls()
															.remove(recentCallList);

													for (int j = 0; j < recentCallList
															.size(); j++) {
														recentCallList.get(j)
																.delete(mActivity);
													}

													mAllCallsAdapter
															.refreshAdapter(false);
													mMissedCallsAdapter
															.refreshAdapter(true);

												}
											})
									.setPositiveButton(
											R.string.cancel,
											null).setCancelable(false);
							builder.create().show();
							return true;
						case 1:
							// A parsed number longer than 7 characters that starts with neither
							// "+" nor "0" gets the local phone number prefixed. For example,
							// "555123456" (9 characters) is prefixed, while "12345" or "+995..."
							// stays as it is.
							String number = Utils.parsePhoneNumber(recentCallList.get(0).getNumber());
							if (!TextUtils.isEmpty(number) && number.length() > 7) {
								if (!number.startsWith("+") && !number.startsWith("0")) {
									number = Credentials.getInstance().getLocalPhoneNumber() + number;
								}
							}
							Intent intent = new Intent(mActivity,
									ChatActivity.class);
							// The chat screen receives the number and is_new set to false.
							intent.putExtra("number", number);
							intent.putExtra("is_new", false);
							startActivity(intent);
							break;
						}
						return false;
					}
				});

		getLoaderManager().initLoader(ALL_RECENT_CALL_ID, null,
				RecentCallsFragment.this);
	}

	/**
	 * Does nothing if called before onCreateView has set the list view.
	 */
	public void closeSwipeMenu() {
		if (recentCallsListView != null)
			recentCallsListView.smoothCloseMenu();
	}

	// all or missed calls listener
	View.OnClickListener filterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each branch acts only when switching tabs, updating the selection state of both tabs
			// and swapping the list's adapter.
			String tag = (String) v.getTag();
			if (tag.equals("all")) {
				if (isAllRecentsShown == false) {
					isAllRecentsShown = true;
					allTextView.setSelected(true);
					missedTextView.setSelected(false);
					recentCallsListView.setAdapter(mAllCallsAdapter);
				}
			}

			if (tag.equals("missed")) {
				if (isAllRecentsShown) {
					isAllRecentsShown = false;
					allTextView.setSelected(false);
					missedTextView.setSelected(true);

					recentCallsListView.setAdapter(mMissedCallsAdapter);
				}
			}

		}
	};

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The signed-in email is bound as the LIKE argument. Sorting by date descending puts the
		// newest rows first, which the grouping in onLoadFinished relies on.
		String where = "user_name like ?";
		return new CursorLoader(mActivity, RecentCall.CONTENT_URI,
				PROJECTION, where, new String[] { Credentials.getInstance()
						.getEmail() }, "date DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case ALL_RECENT_CALL_ID:
			// The shared list is rebuilt from scratch on every load, so earlier groups are
			// dropped.
			MyApplication.getInstance().getRecentCalls().clear();
			List<RecentCall> group = new ArrayList<RecentCall>();
			RecentCall prevCall = null;
			while (cursor.moveToNext()) {
				RecentCall call = RecentCall.getRecentCallFromCursor(cursor);

				// A new group starts whenever group id, call type or number differs from the
				// previous row, so only adjacent rows merge. For example, rows A-missed, A-missed,
				// B-outgoing, A-missed give [A,A], [B], [A]. The first row has no predecessor and
				// goes into the initial group.
				if (prevCall != null
						&& (!prevCall.getGroupId()
								.equals(call.getGroupId())
								|| prevCall.getCallType() != call.getCallType() || !prevCall
								.getNumber().equals(call.getNumber()))) {

					MyApplication.getInstance().getRecentCalls().add(group);
					group = new ArrayList<RecentCall>();
					group.add(call);
				} else {
					group.add(call);
				}
				prevCall = call;
			}

			// Flushes the last open group; an empty cursor leaves the group empty and adds
			// nothing.
			if (group.size() > 0) {
				MyApplication.getInstance().getRecentCalls().add(group);
			}
			// Both adapters are rebuilt after the shared list is complete: the all-calls adapter
			// with false, the missed-calls adapter with true.
			mAllCallsAdapter.refreshAdapter(false);
			mMissedCallsAdapter.refreshAdapter(true);

			break;
		}
	}

	/**
	 * A long press starts selection only when edit mode is off. Returning true consumes the press,
	 * so the item click listener does not also fire.
	 */
	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (position >= 0) {
				if (!mAllCallsAdapter.isEditMode()) {
					// As with item clicks, the group is selected by its index in the shared list,
					// not by its position in the visible adapter.
					mAllCallsAdapter.selectRecentCall(MyApplication.getInstance().getRecentCalls().indexOf(recentCallsListView.getItemAtPosition(position)));
					if (mAllCallsAdapter.isEditMode()) {
						mActivity.setEditMode(true, "Choose Calls",
								mAllCallsAdapter.selectedRecentCallCount());
					} else {
						mActivity.setEditMode(false, null, 0);
					}
				}
			}
			return true;
		}
	};

	/**
	 * The long-click listener is attached here and nowhere else in this class. The selection is
	 * then reset by passing -1 instead of a list index.
	 */
	public void clearEditMode() {
		recentCallsListView
				.setOnItemLongClickListener(onItemLongClickListener);
		mAllCallsAdapter.selectRecentCall(-1);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case ALL_RECENT_CALL_ID:
			// Both adapters drop their rows when the loader's cursor is no longer valid.
			mAllCallsAdapter.clear();
			mMissedCallsAdapter.clear();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so language changes are received only while
		// the fragment is resumed.
		LocalBroadcastManager.getInstance(MyApplication.getInstance())
				.registerReceiver(languageChangeBroadcastReceiver,
						new IntentFilter("ge.lemondo.myphone.change_language"));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(MyApplication.getInstance())
				.unregisterReceiver(languageChangeBroadcastReceiver);
	}

	/**
	 * Re-reads both tab labels from resources and redraws both adapters, so rows pick up strings
	 * in the new language.
	 */
	BroadcastReceiver languageChangeBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			allTextView.setText(R.string.all);
			mAllCallsAdapter.notifyDataSetChanged();
			mMissedCallsAdapter.notifyDataSetChanged();
			missedTextView.setText(R.string.missed);
		}
	};
}
