/*
 * A Robolectric lifecycle plugin that, before each test's application is set up, clears the app's
 * static singleton fields by reflection and resets the SIP server, so every getInstance in the new
 * test builds a fresh object.
 */
package phonehost;

import org.pjsip.pjsua2.SipServer;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/** Each test's app starts as a new process would: the app's singletons are unset before it is created. */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        String[] singletons = {"ge.lemondo.myphone.retrofit.ServiceFactory", "ge.lemondo.myphone.sip.CallManager",
                "ge.lemondo.myphone.models.Credentials", "ge.lemondo.myphone.paho.Connection",
                "ge.lemondo.myphone.utils.JSONParser", "ge.lemondo.myphone.utils.AnalyticsTrackers"};
        for (String name : singletons) {
            try {
                // Loading with initialize set to false avoids running static initializers just to
                // clear a field.
                Class<?> type = Class.forName(name, false, FreshProcess.class.getClassLoader());
                // AnalyticsTrackers keeps its instance in sInstance; the other classes use
                // instance.
                ReflectionHelpers.setStaticField(type, name.endsWith("Trackers") ? "sInstance" : "instance", null);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        ReflectionHelpers.setStaticField(ge.lemondo.myphone.db.LMDDBHelper.class, "instance", null);
        // The conversation id is a primitive long, so it is reset to 0L rather than null.
        ReflectionHelpers.setStaticField(ge.lemondo.myphone.paho.Connection.class, "currentConversationId", 0L);
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        SipServer.reset();
    }
}
