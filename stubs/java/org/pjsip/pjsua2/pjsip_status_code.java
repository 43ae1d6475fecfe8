// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): SWIG enum of SIP status codes,
// each with its reason phrase.
package org.pjsip.pjsua2;

public final class pjsip_status_code {
    public final static pjsip_status_code PJSIP_SC_RINGING = new pjsip_status_code(180, "Ringing");
    public final static pjsip_status_code PJSIP_SC_OK = new pjsip_status_code(200, "OK");
    public final static pjsip_status_code PJSIP_SC_BUSY_HERE = new pjsip_status_code(486, "Busy Here");
    public final static pjsip_status_code PJSIP_SC_DECLINE = new pjsip_status_code(603, "Decline");

    private final int swigValue;
    final String reason;

    private pjsip_status_code(int swigValue, String reason) {
        this.swigValue = swigValue;
        this.reason = reason;
    }

    public final int swigValue() {
        return swigValue;
    }
}
