package phonehost;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stand-in for the phone's media player: it plays any sound the app gives it (ringtones, tones),
 * each one second long. Set before the app is created, as the app opens its ringtone then.
 */
public class Sounds implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
}
