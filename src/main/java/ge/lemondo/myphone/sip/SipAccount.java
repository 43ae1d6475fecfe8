package ge.lemondo.myphone.sip;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.ui.common.MyApplication;

import java.util.ArrayList;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStateParam;

/**
 * Account subclass that owns its AccountConfig and the buddies it creates; delete() frees the
 * config before the native account.
 */
public class SipAccount extends Account {
	public AccountConfig cfg;
	public ArrayList<SipBuddy> buddyList = new ArrayList<SipBuddy>();

	public SipAccount(AccountConfig config) {
		super();
		cfg = config;
	}

	@Override
	public void modify(AccountConfig cfg) throws Exception {
		// The previous config is deleted before it is replaced (unless the same one is passed back),
		// so each config passed in is owned by this account from then on.
		if (this.cfg != null && this.cfg != cfg) {
			this.cfg.delete();
			this.cfg = null;
		}
		this.cfg = cfg;
		super.modify(cfg);
	}

	/**
	 * Release resource.
	 */
	@Override
	public synchronized void delete() {
		if (cfg != null) {
			cfg.delete();
			cfg = null;
		}

		super.delete();
	}

	/**
	 * Add new buddy.
	 * @param bud_cfg Buddy config.
	 * @return Buddy object, if successfull.
	 */
	public SipBuddy addBuddy(BuddyConfig bud_cfg) {
		SipBuddy bud = new SipBuddy(bud_cfg);

		// If create fails the method returns null and the buddy is never added to buddyList.
		try {
			bud.create(this, bud_cfg);
		} catch (Exception e) {
			bud = null;
		}

		if (bud != null) {
			buddyList.add(bud);
			if (bud_cfg.getSubscribe()) {
				try {
					// A failed presence subscription is ignored; the buddy stays listed and is
					// still returned.
					bud.subscribePresence(true);
				} catch (Exception e) {}
			}
		}
		return bud;
	}

	public void delBuddy(SipBuddy buddy) {
		buddyList.remove(buddy);
		buddy.delete();
	}

	public void delBuddy(int index) {
		// Fetched before removal so it can still be deleted; an out-of-range index throws.
		SipBuddy bud = buddyList.get(index);
		buddyList.remove(index);
		bud.delete();
	}


	@Override
	public void onRegState(OnRegStateParam prm) {
		CallManager.getInstance().getSipManager().getObserver().notifyRegState(prm.getCode(), prm.getReason(), prm.getExpiration());
	}

	@Override
	public void onIncomingCall(OnIncomingCallParam prm) {

		System.out.println("======== Incoming call ======== ");
		boolean shouldNotify = false;
		String wholeMsg = prm.getRdata().getWholeMsg();
		String phonNumber = Credentials.getInstance().getSipPhoneNumber().replace(MyApplication.getInstance().getString(R.string.plus_995), "");
		// A call is only considered when the message has both headers and contains the own number
		// (without the plus_995 prefix) or the SIP user name.
		if (wholeMsg.contains("From:") && wholeMsg.contains("To:") && (wholeMsg.contains(phonNumber) || wholeMsg.contains(Credentials.getInstance().getSipUserName()))) {
			int index = wholeMsg.indexOf("From:");
			String text = wholeMsg.substring(index);
			// Takes the user part between "<sip:" and the first "@" after "From:"; "From:
			// <sip:555@host>" gives "555".
			int start = text.indexOf("<sip:");
			int end = text.indexOf("@");
			if (start >= 0 && end >= start + 5) {
				text = text.substring(start + 5, end);
				// A caller equal to the own number, with or without a leading "32" on either side,
				// leaves shouldNotify false, so no SipCall is created and nothing is notified.
				if (!text.equals(Credentials.getInstance().getSipPhoneNumber()) && !("32" + text).equals(Credentials.getInstance().getSipPhoneNumber()) && !text.equals("32" + Credentials.getInstance().getSipPhoneNumber())) {
					shouldNotify = true;
				}
				else {
					shouldNotify = false;
				}
			}
		}
		if(shouldNotify) {
			SipCall call = new SipCall(this, prm.getCallId());
			CallManager.getInstance().getSipManager().getObserver().notifyIncomingCall(call);
		}
	}

	@Override
	public void onInstantMessage(OnInstantMessageParam prm) {
		System.out.println("======== Incoming pager ======== ");
		System.out.println("From \t\t: " + prm.getFromUri());
		System.out.println("To\t\t\t: " + prm.getToUri());
		System.out.println("Contact\t\t: " + prm.getContactUri());
		System.out.println("Mimetype\t: " + prm.getContentType());
		System.out.println("Body\t\t: " + prm.getMsgBody());
	}

}
