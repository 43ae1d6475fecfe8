/*
 * Checks the app's default uncaught exception handler from start to finish. With a signed-in phone
 * and SipService running, handing it an exception must set crash mode, store the trace, stop
 * SipService, exit with status 2, and schedule an alarm that opens the crash screen. A
 * SecurityManager that exists only around the call turns the exit into a SecurityException the
 * test can catch. It is removed in finally, so later tests run without it.
 */
package ge.lemondo.myphone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.TextView;

import ge.lemondo.myphone.services.SipService;
import ge.lemondo.myphone.ui.common.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import phonehost.Api;
import phonehost.Phone;
import phonehost.Users;

@RunWith(RobolectricTestRunner.class)
public class AMDCUncaughtExceptionHandlerTest {

    @Test
    @SuppressWarnings("removal")
    public void crashSavesTraceStopsSipAndSchedulesCrashScreen() {
        Api.start();
        Phone phone = Users.signedInPhone();
        // The service has to be running first, so that its absence later shows the handler stopped
        // it.
        assertNotNull(phone.service(SipService.class));

        // The process would end at System.exit: refused here so the test goes on.
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission limits the manager to blocking exit alone.
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            // Carries the exit status in the message, so the catch can check that it is 2.
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The handler is called directly on the current thread, so the exception never escapes
            // the test.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            // Reached only if the handler returns without calling System.exit.
            fail();
        } catch (SecurityException e) {
            assertEquals("exit 2", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // Runs the pending work, such as stopping the service, before the checks.
        phone.settle();

        assertTrue(MyApplication.getInstance().getValue("ISINCRASHMODE", false));
        assertTrue(MyApplication.getInstance().getValue("exception", "").contains("IllegalStateException: boom"));
        assertNull(phone.service(SipService.class));
        AlarmManager alarms = (AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm is fired by hand, and it must bring up the crash activity
        // showing the message.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        shadowOf(alarms).fireAlarm(alarm);
        phone.settle();
        assertTrue(phone.top() instanceof AMDCUnhandledExceptionActivity);
        assertTrue(((TextView) phone.find("unhandled_exception_text")).getText().toString().contains("boom"));
    }
}
