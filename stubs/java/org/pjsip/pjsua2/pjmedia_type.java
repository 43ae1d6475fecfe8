// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): SWIG enum of a media type.
package org.pjsip.pjsua2;

public final class pjmedia_type {
    public final static pjmedia_type PJMEDIA_TYPE_AUDIO = new pjmedia_type(1);
    public final static pjmedia_type PJMEDIA_TYPE_VIDEO = new pjmedia_type(2);

    private final int swigValue;

    private pjmedia_type(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }
}
