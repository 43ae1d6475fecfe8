// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): logging settings.
package org.pjsip.pjsua2;

public class LogConfig {
    int level = 5;
    LogWriter writer;
    // pjsua2's default: sender, time, microseconds, newline, space, thread switch, indent.
    long decor = 64 | 16 | 32 | 128 | 512 | 8192 | 16384;

    LogConfig() {
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setConsoleLevel(int consoleLevel) {
    }

    public void setWriter(LogWriter writer) {
        this.writer = writer;
    }

    public long getDecor() {
        return decor;
    }

    public void setDecor(long decor) {
        this.decor = decor;
    }
}
