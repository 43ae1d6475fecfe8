// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): an account's credentials.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class AuthCredInfoVector {
    private final ArrayList<AuthCredInfo> items = new ArrayList<>();

    AuthCredInfoVector() {
    }

    public void clear() {
        items.clear();
    }

    public void add(AuthCredInfo x) {
        items.add(x);
    }
}
