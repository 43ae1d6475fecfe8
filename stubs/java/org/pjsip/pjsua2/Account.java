// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): a SIP account; the SIP server
// (SipServer) answers each registration at once with 200 OK.
package org.pjsip.pjsua2;

public class Account {
    String idUri = "";
    private String registrar = "";
    boolean created;

    public void create(AccountConfig acc_cfg) throws Exception {
        if (created) throw new Exception("the account exists");
        created = true;
        apply(acc_cfg);
    }

    public void modify(AccountConfig acc_cfg) throws Exception {
        if (!created) throw new Exception("the account is not created");
        apply(acc_cfg);
    }

    public void setRegistration(boolean renew) throws Exception {
        if (!created || registrar.isEmpty()) throw new Exception("the account has no registrar");
        register(renew);
    }

    public void delete() {
        if (created && !registrar.isEmpty()) SipServer.register(this, false);
        created = false;
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onInstantMessage(OnInstantMessageParam prm) {
    }

    private void apply(AccountConfig cfg) {
        idUri = cfg.idUri;
        registrar = cfg.getRegConfig().registrarUri;
        if (!registrar.isEmpty()) register(true);
    }

    private void register(boolean renew) {
        SipServer.register(this, renew);
        onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, "OK", renew ? 300 : 0));
    }
}
