// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): SWIG enum of a call's role.
package org.pjsip.pjsua2;

public final class pjsip_role_e {
    public final static pjsip_role_e PJSIP_ROLE_UAC = new pjsip_role_e(0);
    public final static pjsip_role_e PJSIP_ROLE_UAS = new pjsip_role_e(1);

    private final int swigValue;

    private pjsip_role_e(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }
}
