// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): SWIG enum of the log decoration flags.
package org.pjsip.pjsua2;

public final class pj_log_decoration {
    public final static pj_log_decoration PJ_LOG_HAS_NEWLINE = new pj_log_decoration(128);
    public final static pj_log_decoration PJ_LOG_HAS_CR = new pj_log_decoration(256);

    private final int swigValue;

    private pj_log_decoration(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }
}
