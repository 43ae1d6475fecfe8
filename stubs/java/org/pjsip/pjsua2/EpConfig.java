// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): the endpoint's settings.
package org.pjsip.pjsua2;

public class EpConfig {
    private final LogConfig logConfig = new LogConfig();
    private final UaConfig uaConfig = new UaConfig();
    private MediaConfig medConfig = new MediaConfig();

    public LogConfig getLogConfig() {
        return logConfig;
    }

    public MediaConfig getMedConfig() {
        return medConfig;
    }

    public void setMedConfig(MediaConfig medConfig) {
        this.medConfig = medConfig;
    }

    public UaConfig getUaConfig() {
        return uaConfig;
    }

    public void delete() {
    }
}
