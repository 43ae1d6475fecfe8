// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): SWIG enum of a call's
// invite session state; values keep pjsip's order (CALLING < INCOMING < EARLY < CONFIRMED < DISCONNECTED).
package org.pjsip.pjsua2;

public final class pjsip_inv_state {
    static final pjsip_inv_state PJSIP_INV_STATE_CALLING = new pjsip_inv_state(1);
    static final pjsip_inv_state PJSIP_INV_STATE_INCOMING = new pjsip_inv_state(2);
    public final static pjsip_inv_state PJSIP_INV_STATE_EARLY = new pjsip_inv_state(3);
    public final static pjsip_inv_state PJSIP_INV_STATE_CONFIRMED = new pjsip_inv_state(5);
    public final static pjsip_inv_state PJSIP_INV_STATE_DISCONNECTED = new pjsip_inv_state(6);

    private final int swigValue;

    private pjsip_inv_state(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }
}
