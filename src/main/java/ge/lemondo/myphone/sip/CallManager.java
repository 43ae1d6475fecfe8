/*
 * Drives SIP calls through a single SipManager. It builds the account configuration and registers
 * it, places outgoing calls, answers and hangs up, and sends DTMF, instant messages and video
 * reinvites on the call tracked in activeCall. SIP callbacks arrive through the SipObserver
 * methods, which do quick work such as parsing the caller and starting ringing or ringback, then
 * post a message to a Handler. That Handler updates the RecentCall record, notifications and
 * audio, and forwards call-state and media events to Observable subscribers. activeCall is set
 * when a call is dialed or arrives and cleared on disconnect or failed dialing, and while it is
 * set new outgoing calls are refused.
 */
package ge.lemondo.myphone.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import ge.lemondo.myphone.R;
import ge.lemondo.myphone.models.Credentials;
import ge.lemondo.myphone.models.RecentCall;
import ge.lemondo.myphone.services.SipService;
import ge.lemondo.myphone.ui.call.ActiveCallActivity;
import ge.lemondo.myphone.ui.common.MyApplication;
import ge.lemondo.myphone.ui.common.listeners.SipObserver;
import ge.lemondo.myphone.utils.ToneGenerator;
import ge.lemondo.myphone.utils.Utils;

import java.util.Date;
import java.util.Observable;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.SendInstantMessageParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Class for handling call state and SIP registration
 */
public class CallManager extends Observable implements SipObserver {

    /**
     * Call notifications and SipService's foreground notification are both posted under this ID.
     */
    public static final int FIRST_CALL_NOTIFICATION_ID = -2;
    private Ringtone mRingtone;
    private AudioManager mAudioManager;
    private ToneGenerator toneGenerator;
    private SipManager sipManager;
    private boolean stopRinging = false;
    /**
     * Record of the call being handled. While it is non-null, makeCall refuses to dial and
     * notifyIncomingCall rejects new callers with 486 Busy Here.
     */
    private RecentCall activeCall;
    /**
     * The three video flags are plain state for callers, and all of them are cleared when a call
     * disconnects.
     */
    private boolean videoEnable;
    private boolean incomingVideoEnable;
    private boolean outgoingVideoEnable;
    /**
     * Checked when makeCall's 1500 ms delay ends. If it is true by then, no call is placed and
     * activeCall is cleared.
     */
    private boolean callCancelled;

    /**
     * Thread that keeps replaying the ringtone for an incoming call. It is replaced on each new
     * incoming call and joined by stopRington.
     */
    private Thread ringtoneThread;

    /**
     * Loads the bundled raw resource ringtone_fast as the ringtone and puts the audio mode back to
     * normal. It runs once, through getInstance.
     */
    private CallManager() {
        sipManager = new SipManager();
        Uri notification = Uri.parse("android.resource://" +
                MyApplication.getInstance().getPackageName() + "/raw/ringtone_fast");
        mRingtone = RingtoneManager.getRingtone(MyApplication.getInstance(), notification);

        mAudioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);

        toneGenerator = new ToneGenerator();
    }

    public boolean isVideoEnable() {
        return videoEnable;
    }

    public void setVideoEnable(boolean videoEnable) {
        this.videoEnable = videoEnable;
    }

    public boolean isIncomingVideoEnable() {
        return incomingVideoEnable;
    }

    public void setIncomingVideoEnable(boolean incomingVideoEnable) {
        this.incomingVideoEnable = incomingVideoEnable;
    }

    public boolean isOutgoingVideoEnable() {
        return outgoingVideoEnable;
    }

    public void setOutgoingVideoEnable(boolean outgoingVideoEnable) {
        this.outgoingVideoEnable = outgoingVideoEnable;
    }

    public void setCallCancelled(boolean callCancelled) {
        this.callCancelled = callCancelled;
    }

    /**
     * Get sipManager object for all registration and call functionality
     *
     * @return - sipManager object
     */
    public SipManager getSipManager() {
        return sipManager;
    }

    public RecentCall getActiveCall() {
        return activeCall;
    }

    private static CallManager instance;

    /**
     * Singleton instance.
     *
     * @return - Instance of Call manager
     */
    public static CallManager getInstance() {
        // The instance is created lazily on the first call. The handler field binds to the Looper
        // of whichever thread makes that first call, so every posted SIP event is processed on
        // that thread.
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    /**
     * Stop ringtone.
     */
    public void stopRington() {
        // Raised briefly so the ringtone loop can exit. The interrupt also ends it; the loop has
        // ended before the ringtone stops, so it can't play it again.
        stopRinging = true;
        if (ringtoneThread != null && ringtoneThread.isAlive()) {
            ringtoneThread.interrupt();
            try {
                ringtoneThread.join();
            } catch (InterruptedException ignored) {
            }
        }
        if (mRingtone.isPlaying()) {
            mRingtone.stop();
            // The audio mode is reset only when the ringtone was actually playing.
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        stopRinging = false;
    }

    public boolean isRingtonePlaying() {
        return mRingtone != null && mRingtone.isPlaying();
    }

    /**
     * Show notification
     *
     * @param tiketText - Notification text
     * @param callerDisplayName  - Caller's name
     */
    private void showNotification(String tiketText, String callerDisplayName) {
        Intent resultIntent = new Intent(MyApplication.getInstance(), ActiveCallActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApplication.getInstance());
        stackBuilder.addParentStack(ActiveCallActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // With request code 0 and FLAG_UPDATE_CURRENT, all call notifications share one
        // PendingIntent. It opens ActiveCallActivity with its parent activities on the back stack.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(MyApplication.getInstance().getBaseContext())
                .setTicker(tiketText)
                .setSmallIcon(R.drawable.active_call_icon)
                .setAutoCancel(false)
                .setContentTitle("Active Call")
                .setContentText(tiketText)
                .setOngoing(true)
                .setContentIntent(resultPendingIntent);
        // The notification is ongoing and not auto-cancelled, so the user cannot swipe it away.
        // The disconnect branch of the handler calls updateNotification with this same ID.
        MyApplication.getInstance().showNotification(FIRST_CALL_NOTIFICATION_ID, builder.build());
    }

    /**
     * Function for making outgoing call
     *
     * @param number - dialed number
     */
    public void makeCall(final String number) {

        // A dial attempt while a call is tracked is refused with a toast, and the registration of
        // account 0 is refreshed.
        if (activeCall != null) {
            Toast.makeText(MyApplication.getInstance(), "Can not call", Toast.LENGTH_SHORT).show();
            reRegister();
        } else {

            // The raw number is stored on the record, while the parsed number goes into the SIP
            // URI.
            final String phoneNumber = Utils.parsePhoneNumber(number);

            final RecentCall rc = new RecentCall();
            rc.setNumber(number);
            rc.setDate(new Date());
            // Outgoing calls start at type 1. The handler sets type 2 while the caller side is
            // being set up and type 1 again once the call is confirmed.
            rc.setCallType(1);
            rc.save(MyApplication.getInstance());

            // activeCall is set before dialing, so during the delay another makeCall is refused
            // and an incoming call gets Busy Here.
            activeCall = rc;
            callCancelled = false;

            // run activecallactivity with "make call" functionality
            Intent callActivity = new Intent(MyApplication.getInstance(), ActiveCallActivity.class);
            callActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The call screen starts first, and the actual dial follows after the delay below.
            MyApplication.getInstance().startActivity(callActivity);

            // dial the number and create a call object.

            new Handler().postDelayed(new Runnable() {

                // Runs 1500 ms later on the Looper of the thread that called makeCall. Within that
                // window, setCallCancelled(true) aborts the dial.
                public void run() {

                    // With no account at index 0 there is nothing to dial from, so the user is
                    // signed out.
                    if (sipManager.getAccount(0) == null) {
                        Toast.makeText(MyApplication.getInstance(), "Connection problems, please log in again", Toast.LENGTH_SHORT).show();
                        Utils.signOut();
                    } else {
                        // In pjsua2, a call id of -1 means a new outgoing call rather than an
                        // existing one.
                        final SipCall call = new SipCall(sipManager.getAccount(0), -1);

                        try {
                            if (callCancelled) {
                                activeCall = null;
                                return;
                            }
                            // For example, number 5551234 with no stored sip_port gives
                            // "sip:5551234@<server>:5060".
                            String buddy_uri = "sip:" + phoneNumber + "@" + Credentials.getInstance().getServer() + ":" + MyApplication.getInstance().getValue("sip_port", "5060");

                            CallOpParam prm = new CallOpParam(true);
                            // Only one audio stream is offered. Video is added later by
                            // enableVideo through a reinvite.
                            prm.getOpt().setAudioCount(1);
                            call.makeCall(buddy_uri, prm);

                        } catch (Exception e) {
                            // The native call object is freed and registration refreshed; no
                            // call is active any more.
                            activeCall = null;
                            call.delete();
                            Runtime.getRuntime().gc();
                            reRegister();
                            return;
                        }
                        // Linking the SipCall to the record is what lets dialDtmf, acceptCall,
                        // hangupCall and the other methods reach it through activeCall.
                        rc.setCurrentCall(call);
                    }
                }

            }, 1500);
        }
    }

    /**
     * Dial Dtmf function for sending DTMF
     *
     * @param digits - source for Dtmf digit
     */
    public void dialDtmf(String digits) {
        try {
            // A null activeCall or a SIP error throws, and the exception is caught and ignored, so
            // the call then has no effect.
            activeCall.getCurrentCall().dialDtmf(digits);
        } catch (Exception e) {
        }
    }

    /**
     * Answer / accept an incoming call.
     */
    public void acceptCall() {
        // Ringing stops before the 200 OK answer is sent.
        stopRington();
        CallOpParam prm = new CallOpParam();
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
        try {
            activeCall.getCurrentCall().answer(prm);

        } catch (Exception e) {
        }
    }

    /**
     * Hang up the active call.
     */
    public void hangupCall() {
        stopRington();
        try {
            CallOpParam prm = new CallOpParam();
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
            // Hangs up with status 603 Decline. activeCall is not cleared here; that happens when
            // the DISCONNECTED state reaches the handler.
            activeCall.getCurrentCall().hangup(prm);
            prm.delete();

        } catch (Exception e) {
        }
    }

    public void sendInstantMessage(String message) {
        try {
            if (activeCall != null && activeCall.getCurrentCall() != null) {
                SendInstantMessageParam ip = new SendInstantMessageParam();
                ip.setContent(message);
                // The message is sent within the current call's dialog. Without a current call,
                // nothing is sent.
                activeCall.getCurrentCall().sendInstantMessage(ip);
                ip.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void enableVideo() {
        try {
            if (activeCall != null && activeCall.getCurrentCall() != null) {
                CallInfo ci = activeCall.getCurrentCall().getInfo();
                // Only a confirmed call is reinvited with one video stream, and in any other state
                // the method does nothing.
                if (ci.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {

                    CallOpParam prm = new CallOpParam(true);
                    prm.getOpt().setVideoCount(1);
                    activeCall.getCurrentCall().reinvite(prm);
                    prm.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void changeSipPort() {
        if (sipManager != null) {
            AccountConfig accCfg = createAccountConfig();
            try {
                // Applies a configuration rebuilt from the current sip_port value to account 0.
                // Any failure is only printed.
                sipManager.getAccount(0).modify(accCfg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private AccountConfig createAccountConfig() {
        AccountConfig accCfg = new AccountConfig();
        // The identity and the registrar use the same URI, for example
        // "sip:<user>@<server>:5060;transport=udp" with the default port.
        String userString = "sip:" + Credentials.getInstance().getSipUserName() + "@" + Credentials.getInstance().getServer() + ":" + MyApplication.getInstance().getValue("sip_port", "5060") + ";transport=udp";
        accCfg.setIdUri(userString);

        accCfg.getRegConfig().setRegistrarUri(userString);
        AuthCredInfoVector creds = accCfg.getSipConfig().getAuthCreds();
        creds.clear();
        // Digest credentials match any realm ("*"). Data type 0 is pjsip's plain-text password
        // type.
        creds.add(new AuthCredInfo("Digest", "*", Credentials.getInstance().getSipUserName(), 0, Credentials.getInstance().getSipPassword()));

        // ICE is off, and once video is negotiated, incoming video is shown and outgoing video is
        // sent automatically.
        accCfg.getNatConfig().setIceEnabled(false);
        accCfg.getVideoConfig().setAutoTransmitOutgoing(true);
        accCfg.getVideoConfig().setAutoShowIncoming(true);
        return accCfg;
    }

    /**
     * Register application for SIP, return true if registration was
     * successful
     *
     * @return true, if successful
     */
    public boolean registerSIP() {

        // Initializes the SIP stack with this instance as observer, then adds an account only when
        // none exists, so repeated calls do not create duplicates. It returns false only when
        // adding the account throws. A true result says nothing about the registrar's answer,
        // which arrives later through notifyRegState.
        getInstance().getSipManager().init(getInstance());
        if (getInstance().getSipManager().accList.size() == 0) {
            AccountConfig accCfg = createAccountConfig();
            try {
                getInstance().getSipManager().addAcc(accCfg);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Re-register incase unsuccessful call, set registration again.
     */
    public void reRegister() {
        try {
            if (sipManager != null) {
                // Forces a new registration for account 0. Errors are printed and otherwise
                // ignored.
                sipManager.getAccount(0).setRegistration(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deinit() {
        // Stops SipService before tearing down the SIP stack.
        MyApplication.getInstance().stopService(new Intent(MyApplication.getInstance(), SipService.class));
        getInstance().getSipManager().deinit();
        Runtime.getRuntime().gc();
    }

    /**
     * All notify callbacks post here, so activeCall updates, notifications and Observable events
     * run on this Handler's thread. Returning false also lets the Handler's own handleMessage run,
     * which is empty here.
     */
    private final Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Sends 180 Ringing to the caller and opens ActiveCallActivity. msg.obj is not
                // read in this case.
                case SipManager.MSG_TYPE.INCOMING_CALL:
                    try {
                        CallOpParam prm = new CallOpParam(true);
                        prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
                        prm.getOpt();
                        activeCall.getCurrentCall().answer(prm);
                        prm.delete();
                        Intent callActivity = new Intent(MyApplication.getInstance(), ActiveCallActivity.class);
                        callActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MyApplication.getInstance().startActivity(callActivity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case SipManager.MSG_TYPE.CALL_STATE:
                    try {

                        // ci is null when getInfo failed in notifyCallState. The first call on it
                        // then throws, the catch absorbs it, and observers are not notified.
                        CallInfo ci = (CallInfo) msg.obj;
                        // setChanged must come before notifyObservers, or Observable delivers
                        // nothing.
                        setChanged();
                        Bundle bundle = new Bundle();
                        bundle.putInt("role", ci.getRole().swigValue());
                        bundle.putInt("state", ci.getState().swigValue());
                        bundle.putString("sip_uri", ci.getRemoteUri());
                        bundle.putString("reason", ci.getLastReason());

                        // The comparison relies on pjsip's state order, where the setup states
                        // (calling, incoming, early, connecting) come before CONFIRMED. The role
                        // tells the callee (UAS) apart from the caller (UAC).
                        if (ci.getState().swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {

                            // This break and the one below leave the switch, so notifyObservers is
                            // skipped for setup and confirmed states when no call is tracked.
                            // DISCONNECTED is always forwarded.
                            if (activeCall == null)
                                break;

                            if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAS) {
                                activeCall.setCallType(3);
                                showNotification(MyApplication.getInstance().getString(R.string.incoming_call), activeCall.getDisplayName());
                            }

                            if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAC) {
                                activeCall.setCallType(2);
                                showNotification(MyApplication.getInstance().getString(R.string.outgoing_call), activeCall.getDisplayName());
                            }

                        } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                            if (activeCall == null)
                                break;

                            // The start mark uses nanoTime, a monotonic clock that wall-clock
                            // changes do not affect.
                            activeCall.setStartCallingTimestamp(System.nanoTime());

                            if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAS) {
                                // Once connected, an answered incoming call becomes type 0 and an
                                // outgoing call becomes type 1.
                                activeCall.setCallType(0);
                            }

                            if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAC) {
                                activeCall.setCallType(1);
                            }

                        } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                            // The record is finalized and saved, then released so a new call can
                            // be made. Video flags, mute, speakerphone and ringing are reset for
                            // the next call.
                            if (activeCall != null) {
                                activeCall.setDuration();
                                activeCall.update(MyApplication.getInstance());
                                activeCall = null;
                            }
                            videoEnable = false;
                            incomingVideoEnable = false;
                            outgoingVideoEnable = false;
                            MyApplication.getInstance().updateNotification(CallManager.FIRST_CALL_NOTIFICATION_ID);
                            MyApplication.getInstance().getAudiomanager().setMicrophoneMute(false);
                            MyApplication.getInstance().getAudiomanager().setSpeakerphoneOn(false);
                            // This also stops the ringtone when a caller hangs up before the call
                            // is answered.
                            stopRington();
                        }
                        // Observers receive a Bundle with role, state, sip_uri and reason.
                        notifyObservers(bundle);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case SipManager.MSG_TYPE.CALL_MEDIA_STATE:
                    setChanged();
                    // For media-state events, the observer argument is the SipCall itself.
                    notifyObservers(msg.obj);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    @Override
    public void notifyRegState(pjsip_status_code code, String reason, int expiration) {
        // REG_STATE has no case in the handler, so registration updates are dropped there.
        Message.obtain(handler, SipManager.MSG_TYPE.REG_STATE, code).sendToTarget();
    }

    @Override
    public void notifyIncomingCall(final SipCall call) {
        // The record exists before parsing, so if parsing fails, this mostly empty record still
        // becomes activeCall and ringing still starts.
        RecentCall rc = new RecentCall();
        CallInfo ci = null;
        try {
            ci = call.getInfo();
            String number;
            // Example with "<sip:": "\"Ann\" <sip:5551234@host>" gives "5551234". Without it:
            // "\"5551234\" x" gives substring(1, 8) = "5551234". A bare "sip:5551234@host" has
            // no space and gives the number between "sip:" and "@".
            int indexOfSipNumberStart = ci.getRemoteUri().indexOf("<sip:");
            if (indexOfSipNumberStart < 0 && ci.getRemoteUri().contains(" ")) {
                number = ci.getRemoteUri().substring(1, ci.getRemoteUri().indexOf(" ") - 1);
            } else {
                number = ci.getRemoteUri().substring(ci.getRemoteUri().indexOf("sip:") + 4, ci.getRemoteUri().indexOf("@"));
            }
            // return busy if already have active call
            if (activeCall != null) {
                // The new call is rejected with 486 Busy Here, and the existing activeCall,
                // ringtone and handler are left untouched.
                CallOpParam prm = new CallOpParam(true);
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
                call.hangup(prm);
                return;
            } else {
                rc.setDate(new Date());
                rc.setNumber(number);
                rc.setCurrentCall(call);
                // The record is saved as soon as the call arrives. The handler's disconnect branch
                // later updates it with the duration.
                rc.save(MyApplication.getInstance());
            }

        } catch (Exception e) {
            // With ci set to null, the INCOMING_CALL message carries no CallInfo. The handler does
            // not read it and answers through activeCall, whose record has no call object on this
            // path.
            ci = null;
            e.printStackTrace();
        }
        activeCall = rc;
        // Type 3 marks the call as incoming until CALL_STATE messages update it.
        activeCall.setCallType(3);

        // The message is built now but sent only after the ringtone thread has started.
        Message m = Message.obtain(handler, SipManager.MSG_TYPE.INCOMING_CALL, ci);

        if (ringtoneThread != null) {
            // Interrupting the previous ringtone thread ends its loop before the new thread takes
            // over the field.
            ringtoneThread.interrupt();
        }

        ringtoneThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // keep the ringtone playing until the call is answered or hung up
                while (!stopRinging && !Thread.currentThread().isInterrupted()) {
                    try {

                        // The loop polls isPlaying and restarts the ringtone whenever it finishes,
                        // so a short sound repeats until stopRington or an interrupt ends the
                        // loop.
                        if (mRingtone != null && !mRingtone.isPlaying() && ringtoneThread.isAlive()) {
                            mRingtone.play();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        ringtoneThread.start();
        // On the handler thread, this sends 180 Ringing and opens the call screen.
        m.sendToTarget();
    }

    @Override
    public void notifyCallState(SipCall call) {

        CallInfo ci = null;
        try {
            ci = call.getInfo();
            // Ringback plays only on the caller side, in the EARLY state, when the last reason is
            // exactly "Ringing". Any other state stops it.
            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY && ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAC && ci.getLastReason().equals("Ringing")) {
                toneGenerator.startRingBack();
            } else {
                toneGenerator.stopRingBack();
            }
        } catch (Exception e) {
            // On failure the CallInfo is freed and null is posted, and the handler's catch then
            // absorbs the null.
            if (ci != null) {
                ci.delete();
                ci = null;
            }
        }

        // The CallInfo object is handed to the handler thread, which reads its role, state, URI
        // and reason later.
        Message.obtain(handler, SipManager.MSG_TYPE.CALL_STATE, ci).sendToTarget();
    }

    @Override
    public void notifyBuddyState(SipBuddy buddy) {
    }

    @Override
    public void notifyCallMediaState(SipCall call) {
        // The SipCall is posted as-is, and the handler passes it straight to observers.
        Message.obtain(handler, SipManager.MSG_TYPE.CALL_MEDIA_STATE, call).sendToTarget();
    }
}
