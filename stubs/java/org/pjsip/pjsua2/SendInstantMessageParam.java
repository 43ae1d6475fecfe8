// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): an in-call message to send.
package org.pjsip.pjsua2;

public class SendInstantMessageParam {
    String content = "";

    public void setContent(String content) {
        this.content = content;
    }

    public void delete() {
    }
}
