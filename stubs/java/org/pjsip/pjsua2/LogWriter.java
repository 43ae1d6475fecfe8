// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): receives the library's log entries.
package org.pjsip.pjsua2;

public class LogWriter {
    public void write(LogEntry entry) {
    }

    public void delete() {
    }
}
