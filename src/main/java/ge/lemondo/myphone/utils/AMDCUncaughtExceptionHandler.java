/*
 * Handles any uncaught exception by restarting into a crash screen. uncaughtException sets a crash
 * flag in preferences and then makes sure executeExit runs on the main thread. executeExit stores
 * the stack trace, shuts down the call manager, schedules AMDCUnhandledExceptionActivity through
 * AlarmManager and kills the process.
 */
package ge.lemondo.myphone.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import ge.lemondo.myphone.sip.CallManager;
import ge.lemondo.myphone.ui.common.MyApplication;

/**
 * 
 * @class: AMDCUncaughtExceptionHandler
 * 
 * @description: Common application handler.
 * 
 * @see: Thread.UncaughtExceptionHandler
 */
public class AMDCUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String LOGTAG = AMDCUncaughtExceptionHandler.class
			.getCanonicalName();

	private Thread.UncaughtExceptionHandler defaultUEH;

	@Override
	public void uncaughtException(Thread thread, final Throwable exception) {
		// Runs first, on the crashing thread, before any exit work is handed to the main thread.
		MyApplication.getInstance().savePreference("ISINCRASHMODE", true);
		
		Log.e("MyPhone", exception.toString());
		// When the crash happened on some other thread, executeExit is posted to the main looper
		// rather than run on the dying thread.
		if (Looper.getMainLooper() == Looper.myLooper()) {
			executeExit(exception);
		} else {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					executeExit(exception);
				}
			});
		}
	}

	private void executeExit(Throwable exception) {
		String fullStack = Utils.getStackTraceString(exception);
		Context ctx = MyApplication.getInstance().getApplicationContext();

		Intent intent = new Intent(ctx, AMDCUnhandledExceptionActivity.class);
		// The trace goes into preferences because the pending intent below carries no extras.
		MyApplication.getInstance().savePreference("exception", fullStack);
		
		CallManager.getInstance().deinit();

		// FLAG_ONE_SHOT lets this pending intent be sent only once.
		PendingIntent crashScreenIntent = PendingIntent.getActivity(ctx, 192837,
				intent, PendingIntent.FLAG_ONE_SHOT);

		// Reboot
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(
				Context.ALARM_SERVICE);

		// ELAPSED_REALTIME counts from boot and does not wake the device; the activity starts
		// 15000 ms (15 s) from now, well after the exit on the next line.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 15000L, crashScreenIntent);
		// Exit status 2 ends the process, and the alarm already held by the system outlives it.
		System.exit(2);
	}
}
