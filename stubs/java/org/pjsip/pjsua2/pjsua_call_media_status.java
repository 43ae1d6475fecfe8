// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): SWIG enum of a call media's status.
package org.pjsip.pjsua2;

public final class pjsua_call_media_status {
    public final static pjsua_call_media_status PJSUA_CALL_MEDIA_ACTIVE = new pjsua_call_media_status(1);
    public final static pjsua_call_media_status PJSUA_CALL_MEDIA_LOCAL_HOLD = new pjsua_call_media_status(2);
    public final static pjsua_call_media_status PJSUA_CALL_MEDIA_REMOTE_HOLD = new pjsua_call_media_status(3);

    private final int swigValue;

    private pjsua_call_media_status(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }
}
