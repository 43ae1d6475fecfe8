/*
 * Wraps a pjsua2 call so that its state and media changes reach the observer held by CallManager's
 * SipManager. When an audio media becomes active or remotely held, the call's audio port is
 * cross-connected with the sound device's capture and playback ports. When an incoming video
 * window appears, a window and a preview are created and CallManager's video flag is set. Peer
 * instant messages "1" and "0" switch incoming video on or off through CallManager and a local
 * broadcast. On disconnect the call frees its video objects and then itself, after the observer
 * has been notified.
 */
package ge.lemondo.myphone.sip;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import ge.lemondo.myphone.ui.common.MyApplication;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua2;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class SipCall extends Call {
    /**
     * Owned by this call. They are set in onCallMediaState, then freed and cleared on disconnect,
     * and delete() frees them again only if they are still set.
     */
    public VideoWindow vidWin = null;
    public VideoPreview vidPrev = null;

    public VideoWindow getVidWin() {
        return vidWin;
    }

    public VideoPreview getVidPrev() {
        return vidPrev;
    }

    public SipCall(SipAccount acc, int call_id) {
        super(acc, call_id);
    }

    /**
     * Release resource.
     */
    @Override
    public synchronized void delete() {
        if (vidWin != null) {
            vidWin.delete();
        }
        if (vidPrev != null) {
            vidPrev.delete();
        }
        super.delete();
    }

    /**
     * The observer is notified before the state is read, so it still sees a live call. On
     * DISCONNECTED the video objects are freed and nulled first, so the delete() that follows does
     * not free them a second time.
     */
    @Override
    public void onCallState(OnCallStateParam prm) {
        System.out.println("======== onCallState ======== ");
        CallManager.getInstance().getSipManager().getObserver().notifyCallState(this);
        try {
            CallInfo ci = getInfo();
            if(ci.getState()==pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                if (vidWin != null) {
                    vidWin.delete();
                    vidWin = null;
                }
                if (vidPrev != null) {
                    vidPrev.stop();
                    vidPrev.delete();
                    vidPrev = null;
                }
                delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        // If call info cannot be read, the method returns at once and the observer is not
        // notified.
        CallInfo ci;
        try {
            ci = getInfo();
        } catch (Exception e) {
            return;
        }

        CallMediaInfoVector cmiv = ci.getMedia();

        // Index i in the info vector is the same index passed to getMedia, so each entry maps to
        // the call's matching media slot.
        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                    (cmi.getStatus() ==
                            pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                            cmi.getStatus() ==
                                    pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
            {
                AudioMedia am = AudioMedia.typecastFromMedia(getMedia(i));

                // connect ports
                try {
                    CallManager.getInstance().getSipManager().getEndpoint().audDevManager().getCaptureDevMedia().startTransmit(am);
                    am.startTransmit(CallManager.getInstance().getSipManager().getEndpoint().audDevManager().getPlaybackDevMedia());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(cmi.getType() == pjmedia_type.PJMEDIA_TYPE_VIDEO &&
                      cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE  &&
                      cmi.getVideoIncomingWindowId() != pjsua2.INVALID_ID)
            {
                // Each newly active incoming video replaces any earlier window and preview,
                // freeing the old native objects before new ones are made.
                if (vidWin != null) vidWin.delete();
                if (vidPrev != null) vidPrev.delete();
                vidWin = new VideoWindow(cmi.getVideoIncomingWindowId());
                vidPrev = new VideoPreview(cmi.getVideoCapDev());
                CallManager.getInstance().setVideoEnable(true);
            }
        }
        // The observer is notified once, after every media entry has been handled, whatever was
        // connected.
        CallManager.getInstance().getSipManager().getObserver().notifyCallMediaState(this);
    }


    /**
     * A body of "1" turns incoming video on. If CallManager's video flag is off, enableVideo is
     * called; otherwise the UI is told through the show_hide_incoming_video local broadcast. A
     * body of "0" turns it off through the same broadcast, and any other body is ignored.
     */
    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
        super.onInstantMessage(prm);
        String message = prm.getMsgBody();
        if(message.equals("1")){
            if(!CallManager.getInstance().isVideoEnable()){
                CallManager.getInstance().setIncomingVideoEnable(true);
                CallManager.getInstance().enableVideo();
            } else {
                CallManager.getInstance().setIncomingVideoEnable(true);
                Intent intent = new Intent("ge.lemondo.myphone.show_hide_incoming_video");
                intent.putExtra("enable", true);
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
            }
        } else if (message.equals("0")){
            CallManager.getInstance().setIncomingVideoEnable(false);
            Intent intent = new Intent("ge.lemondo.myphone.show_hide_incoming_video");
            intent.putExtra("enable", false);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
        }
    }

    /**
     * Unlike onCallMediaState, this also accepts local hold, so a held call still yields its audio
     * port. The first matching audio media whose typecast is non-null is returned. The result is
     * null when call info fails or no entry matches.
     */
    public AudioMedia getAudioMedia() {
        CallInfo ci;
        AudioMedia media = null;
        try {
            ci = getInfo();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        CallMediaInfoVector cmiv = ci.getMedia();
        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                    (cmi.getStatus() ==
                            pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                            cmi.getStatus() ==
                                    pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD ||
                            cmi.getStatus() ==
                                    pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD))
            {
                media = AudioMedia.typecastFromMedia(getMedia(i));
                if(null != media) {
                    return media;
                }
            }
        }
        return media;
    }

    /**
     * Only local hold on an audio media counts, so a remote hold gives false. A failure to read
     * call info also gives false.
     */
    public boolean isHold() {
        CallInfo ci;
        try {
            ci = getInfo();
        } catch (Exception e) {
            return false;
        }
        boolean hold = false;
        CallMediaInfoVector cmiv = ci.getMedia();
        for (int i = 0; i < cmiv.size(); i++) {
            CallMediaInfo cmi = cmiv.get(i);
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                    cmi.getStatus() ==
                            pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD)
            {
                hold = true;
                break;
            }
        }
        return hold;
    }
}
