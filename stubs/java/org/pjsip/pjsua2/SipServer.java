// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): the SIP server and the remote
// party of every call. Its controls (for the start command and tests) act on the current call, the
// newest one still up, and run the app's callbacks on the calling thread.
package org.pjsip.pjsua2;

import static org.pjsip.pjsua2.pjsip_inv_state.*;
import static org.pjsip.pjsua2.pjsip_role_e.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SipServer {
    private static final List<String> log = new ArrayList<>();
    private static final List<Account> accounts = new ArrayList<>();
    private static final List<Call> calls = new ArrayList<>();
    private static final HashMap<Integer, String> pending = new HashMap<>(); // incoming call id -> caller URI
    private static int nextId;

    private SipServer() {
    }

    /** A call from fromNumber to the newest registered account; returns its call id. */
    public static int incomingCall(String fromNumber) {
        Account acc;
        int id;
        synchronized (SipServer.class) {
            if (accounts.isEmpty()) throw new IllegalStateException("no account is registered");
            acc = accounts.get(accounts.size() - 1);
            id = nextId++;
        }
        String aor = acc.idUri.replaceFirst("^<?sips?:", "").replaceFirst("[:;>].*", "");
        String host = aor.substring(aor.indexOf('@') + 1), from = "<sip:" + fromNumber + "@" + host + ">";
        synchronized (SipServer.class) {
            pending.put(id, from);
        }
        acc.onIncomingCall(new OnIncomingCallParam(id, new SipRxData("INVITE sip:" + aor + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + host + ":5060;branch=z9hG4bK" + id + "\r\nFrom: " + from + ";tag=" + id
                + "\r\nTo: <sip:" + aor + ">\r\nCall-ID: " + id + "@" + host + "\r\nCSeq: 1 INVITE\r\nContact: "
                + from + "\r\nContent-Length: 0\r\n\r\n")));
        boolean untaken;
        synchronized (SipServer.class) {
            untaken = pending.remove(id) != null;
        }
        // As in pjsua2, an incoming call the app made no Call for is rejected.
        if (untaken) record(id, "500 Internal Server Error");
        return id;
    }

    /** The remote party answers the outgoing call. */
    public static void answer() {
        Call c = current();
        if (c.role != PJSIP_ROLE_UAC || c.state != PJSIP_INV_STATE_EARLY) throw new IllegalStateException("no outgoing call rings");
        c.connect();
    }

    /** The remote party is busy for the outgoing call. */
    public static void busy() {
        Call c = current();
        if (c.role != PJSIP_ROLE_UAC || c.state == PJSIP_INV_STATE_CONFIRMED) throw new IllegalStateException("no outgoing call rings");
        c.end("Busy Here");
    }

    /** The remote party hangs up (or declines, or cancels its call). */
    public static void hangUp() {
        Call c = current();
        c.end(c.state == PJSIP_INV_STATE_CONFIRMED ? "Normal call clearing" : c.role == PJSIP_ROLE_UAS ? "Request Terminated" : "Decline");
    }

    /** An in-call message from the remote party. */
    public static void sendMessage(String text) {
        Call c = current();
        c.onInstantMessage(new OnInstantMessageParam(c.remoteUri, "<" + c.account.idUri + ">", c.remoteUri, "text/plain", text));
    }

    /** What reached the server and the remote party: registrations, dialled URIs, answers, DTMF, messages. */
    public static synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    /** Forgets the calls and the log; registrations stay, as the app's accounts do. */
    public static synchronized void reset() {
        log.clear();
        calls.clear();
        pending.clear();
    }

    static void register(Account acc, boolean on) {
        synchronized (SipServer.class) {
            if (!accounts.remove(acc) && !on) return;
            if (on) accounts.add(acc);
        }
        record(-1, "REGISTER " + acc.idUri + " expires=" + (on ? 300 : 0));
    }

    static int dial(Call call, String uri) {
        int id;
        synchronized (SipServer.class) {
            id = nextId++;
            calls.add(call);
        }
        record(id, "INVITE " + uri);
        return id;
    }

    static synchronized String bind(Call call, int id) {
        String from = pending.remove(id);
        if (from != null) calls.add(call);
        return from;
    }

    static synchronized boolean drop(Call call) {
        return calls.remove(call);
    }

    static void record(int id, String what) {
        String line = id < 0 ? what : "call " + id + ": " + what;
        synchronized (SipServer.class) {
            log.add(line);
        }
        Endpoint.log(line);
    }

    private static synchronized Call current() {
        if (calls.isEmpty()) throw new IllegalStateException("no call");
        return calls.get(calls.size() - 1);
    }
}
