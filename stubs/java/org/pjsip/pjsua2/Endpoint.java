// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): the library: its lifecycle, the
// devices, and the log writer that SIP traffic is written to.
package org.pjsip.pjsua2;

public class Endpoint {
    private static LogConfig logConfig;
    private int stage; // 0 none, 1 created, 2 initialised, 3 started
    private final AudDevManager audDevManager = new AudDevManager();
    private final VidDevManager vidDevManager = new VidDevManager();

    public void libCreate() throws Exception {
        next(0);
    }

    public void libInit(EpConfig prm) throws Exception {
        next(1);
        logConfig = prm.getLogConfig();
    }

    public void transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
        if (stage < 2) throw new Exception("the library is not initialised");
    }

    public void libStart() throws Exception {
        next(2);
    }

    public void libDestroy() throws Exception {
        stage = 0;
        logConfig = null;
    }

    public void delete() {
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    public VidDevManager vidDevManager() {
        return vidDevManager;
    }

    private void next(int from) throws Exception {
        if (stage != from) throw new Exception("invalid library state " + stage);
        stage++;
    }

    /** Gives a line to the app's log writer at level 4, as pjsip logs the messages it sends. */
    static void log(String msg) {
        LogConfig c = logConfig;
        if (c != null && c.writer != null && c.level >= 4)
            c.writer.write(new LogEntry(msg + ((c.decor & pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()) != 0 ? "\n" : "")));
    }
}
