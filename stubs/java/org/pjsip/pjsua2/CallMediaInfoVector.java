// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): a call's media list.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class CallMediaInfoVector {
    final ArrayList<CallMediaInfo> items = new ArrayList<>();

    CallMediaInfoVector() {
    }

    public int size() {
        return items.size();
    }

    public CallMediaInfo get(int i) {
        return items.get(i);
    }
}
