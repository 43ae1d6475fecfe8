/*
 * Checks the recent calls tab. Calls enter the log in two ways: as real SIP calls placed or
 * received through CallManager and SipServer, or through save, which writes a RecentCall row
 * straight to the app's provider. showCalls opens the tab and waits for its loader, and rows
 * counts the list. The tests compare counts after switching between the All and Missed tabs, after
 * deleting by swipe or selection, and after grouping. In these tests, type 3 is the missed type
 * and type 1 is not.
 */
package ge.lemondo.myphone.ui.navigation.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.RecentCall;
import ge.lemondo.myphone.sip.CallManager;
import ge.lemondo.myphone.ui.call.ActiveCallActivity;
import ge.lemondo.myphone.ui.chat.activities.ChatActivity;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.recentcall.RecentCallDetailsActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SipServer;
import org.robolectric.RobolectricTestRunner;

import phonehost.Phone;
import phonehost.Users;

@RunWith(RobolectricTestRunner.class)
public class RecentCallsFragmentTest {

    private Phone phone;

    @Before
    public void setUp() {
        phone = Users.signedInPhone();
    }

    @Test
    public void allAndMissedListsAndDetails() {
        // Two outgoing calls to 2000002, each answered and hung up, then one incoming call from
        // 2000003 hung up unanswered. That is three calls but two rows, because the outgoing pair
        // shares one row.
        for (int i = 0; i < 2; i++) {
            CallManager.getInstance().makeCall("2000002");
            phone.waitFor(2000);
            SipServer.answer();
            SipServer.hangUp();
            phone.waitFor(2000);
        }
        SipServer.incomingCall("2000003");
        phone.settle();
        SipServer.hangUp();
        phone.waitFor(2000);
        showCalls();
        assertEquals(2, rows());
        phone.tap(phone.app.getString(R.string.missed));
        // Only the unanswered incoming call counts as missed.
        assertEquals(1, rows());
        phone.tap("recent_calls_item_info_layout");
        assertTrue(phone.top() instanceof RecentCallDetailsActivity);
        assertEquals("2000003", ((TextView) phone.find("recent_call_details_phone")).getText().toString());
        assertEquals(phone.app.getString(R.string.missed_call), ((TextView) phone.find("recent_calls_detailed_item_status")).getText().toString());
        phone.back();
        phone.tap(phone.app.getString(R.string.all));
        // "#2" picks the second matching row, the grouped outgoing calls, and its details list
        // both of them.
        phone.tap("recent_calls_item_info_layout#2");
        assertEquals(2, ((LinearLayout) phone.find("recent_call_details_phone_items_layout")).getChildCount());
    }

    @Test
    public void callAndMessageFromRowAndDetails() {
        // One missed call, dated now, with no group set.
        save("2000003", 3, System.currentTimeMillis(), null);
        showCalls();
        // A tap on the row's date area calls the number directly.
        phone.tap("recent_calls_item_date");
        phone.waitFor(2000);
        assertTrue(phone.top() instanceof ActiveCallActivity);
        SipServer.hangUp();
        phone.waitFor(2000);
        phone.tap("recent_calls_item_info_layout");
        phone.tap(phone.app.getString(R.string.calls_call));
        phone.waitFor(2000);
        SipServer.hangUp();
        phone.waitFor(2000);
        // Counts the INVITEs to 2000003 in the server log: one from the row and one from the call
        // button on the details screen.
        assertEquals(2, SipServer.log().stream().filter(l -> l.endsWith("INVITE sip:2000003@127.0.0.1:5060")).count());
        phone.tap(phone.app.getString(R.string.calls_message));
        assertTrue(phone.top() instanceof ChatActivity);
        // The chat opens with the call's number in the "number" extra.
        assertEquals("2000003", phone.top().getIntent().getStringExtra("number"));
        phone.back();
        phone.back();
        // A swipe reveals the row's actions, and the reply action opens a chat as well.
        phone.swipe("recent_calls_item_date");
        phone.tap("replay_message_selector");
        assertTrue(phone.top() instanceof ChatActivity);
    }

    @Test
    public void deleteBySwipeAndBySelection() {
        long now = System.currentTimeMillis();
        // Four calls, 2000000 to 2000003, one millisecond apart. Only i == 1 is missed, and the
        // distinct numbers keep each call in its own row.
        for (int i = 0; i < 4; i++) save("200000" + i, i == 1 ? 3 : 1, now + i, null);
        showCalls();
        phone.swipe("recent_calls_item_date");
        phone.tap("delete_viber");
        phone.tap(phone.app.getString(R.string.yes));
        // Deleting by swipe needs the "yes" confirmation, and leaves 3 rows.
        assertEquals(3, rows());
        phone.tap(phone.app.getString(R.string.missed)); // the missed call, second in the full list
        phone.longTap("recent_calls_item_date");
        // In selection mode on Missed, removing the one missed call empties that tab.
        phone.tap("main_edit_remove");
        assertEquals(0, rows());
        phone.tap(phone.app.getString(R.string.all));
        // All now holds the two remaining calls.
        assertEquals(2, rows());
        phone.longTap("recent_calls_item_date");
        phone.tap("recent_calls_item_date#2");
        // The title counts the selected rows: one long-tapped and one tapped.
        assertEquals("Choose Call (2)", ((TextView) phone.find("main_edit_title")).getText().toString());
        phone.tap("main_edit_remove");
        assertEquals(0, rows());
        // The deletions reach the provider itself, so no rows remain under RecentCall.CONTENT_URI.
        try (Cursor saved = phone.app.getContentResolver().query(RecentCall.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, saved.getCount());
        }
    }

    /** The calls tab, once its loader has read the saved calls. */
    private void showCalls() {
        phone.tap("main_tab_calls");
        phone.waitFor(300);
    }

    private int rows() {
        return ((ListView) phone.find("recent_calls_listview")).getCount();
    }

    /**
     * The row is saved first, and its type and optional group are applied by a later update. A
     * null group leaves the group unset.
     */
    private void save(String number, int type, long date, String group) {
        RecentCall call = new RecentCall();
        call.setNumber(number);
        call.setDate(new Date(date));
        call.save(phone.app);
        call.setCallType(type);
        if (group != null) call.setGroupId(group);
        call.update(phone.app);
    }

    @Test
    public void groupingAndMissedFilter() {
        long now = System.currentTimeMillis();
        save("2000002", 1, now - 86400000, "01/01/2020");
        save("2000002", 1, now - 5000, null); // joins the previous call's group: same number, both not missed
        save("2000002", 3, now - 4000, null);
        save("2000005", 0, now - 3000, null);
        save("2000002", 3, now - 2000, null);
        showCalls();
        List<String> groups = new ArrayList<>();
        for (List<RecentCall> group : MyApplication.getInstance().getRecentCalls()) {
            groups.add(group.get(0).getNumber() + "/" + group.get(0).getCallType() + "x" + group.size());
        }
        // Groups are listed newest first, each shown as number/type×size taken from its first
        // call. The two type 1 calls to 2000002 form the final group. The two missed calls to
        // 2000002 stay apart, with the 2000005 call between them in time.
        assertEquals("[2000002/3x1, 2000005/0x1, 2000002/3x1, 2000002/1x2]", groups.toString());
        phone.tap(phone.app.getString(R.string.missed));
        // Missed shows two rows, the two type 3 groups.
        assertEquals(2, rows());
    }
}
