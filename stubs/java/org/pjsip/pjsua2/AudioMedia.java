// Stand-in for the pjsua2 binding (the SIP stack, the device's audio/video and the SIP server): an audio port; connecting ports
// and the receive level are no-ops here.
package org.pjsip.pjsua2;

public class AudioMedia extends Media {
    AudioMedia() {
    }

    public static AudioMedia typecastFromMedia(Media media) {
        return media instanceof AudioMedia ? (AudioMedia) media : null;
    }

    public void startTransmit(AudioMedia sink) throws Exception {
    }

    public void adjustRxLevel(float level) throws Exception {
    }
}
