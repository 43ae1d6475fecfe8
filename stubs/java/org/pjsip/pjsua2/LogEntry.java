// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): one log entry.
package org.pjsip.pjsua2;

public class LogEntry {
    private final String msg;

    LogEntry(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
