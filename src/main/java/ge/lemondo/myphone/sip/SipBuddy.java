package ge.lemondo.myphone.sip;

import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;

/**
 * Buddy subclass that keeps the config it was made with.
 */
public class SipBuddy extends Buddy {
	public BuddyConfig cfg;

	public SipBuddy(BuddyConfig config) {
		super();
		cfg = config;
	}
}
