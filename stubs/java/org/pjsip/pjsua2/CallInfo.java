// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): a snapshot of a call.
package org.pjsip.pjsua2;

public class CallInfo {
    private final pjsip_inv_state state;
    private final pjsip_role_e role;
    private final String remoteUri, lastReason;
    private final CallMediaInfoVector media = new CallMediaInfoVector();

    CallInfo(Call call) {
        state = call.state;
        role = call.role;
        remoteUri = call.remoteUri;
        lastReason = call.reason;
        if (call.audio != null) media.items.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO));
        if (call.audio != null && call.video) media.items.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_VIDEO));
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public pjsip_role_e getRole() {
        return role;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public String getLastReason() {
        return lastReason;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }

    /**
     * Frees nothing in this stub; the SWIG binding's delete frees the native object.
     */
    public void delete() {
    }
}
