// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): parameters of a call operation.
package org.pjsip.pjsua2;

public class CallOpParam {
    pjsip_status_code statusCode;
    private final CallSetting opt = new CallSetting();

    public CallOpParam() {
    }

    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public void setStatusCode(pjsip_status_code statusCode) {
        this.statusCode = statusCode;
    }

    public CallSetting getOpt() {
        return opt;
    }

    public void delete() {
    }
}
