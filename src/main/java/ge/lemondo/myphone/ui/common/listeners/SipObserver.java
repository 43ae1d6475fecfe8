/*
 * Callbacks for SIP events: registration status with its reason and expiration, incoming calls,
 * call and media state changes, and buddy state changes.
 */
package ge.lemondo.myphone.ui.common.listeners;

import ge.lemondo.myphone.sip.SipBuddy;
import ge.lemondo.myphone.sip.SipCall;

import org.pjsip.pjsua2.pjsip_status_code;

public interface SipObserver {

    void notifyRegState(pjsip_status_code code, String reason, int expiration);

    void notifyIncomingCall(SipCall call);

    void notifyCallState(SipCall call);

    void notifyCallMediaState(SipCall call);

    void notifyBuddyState(SipBuddy buddy);
}
