/*
 * Cancels the timer alert whenever a broadcast reaches it: it passes the application context to
 * ReceiveAlarmActivity.clearTimerAlert, which cancels the pending alarm and clears the saved alarm
 * settings.
 */
package android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReceiveAlarmResetActivity extends BroadcastReceiver {
	private static final String TAG = "ReceiveAlarmResetActivity";
	private static final boolean RELEASE = false;
	private static final boolean DEBUG = true;
	private static final boolean INFO = true;
	private static final boolean VERBOSE = true;
	private static final boolean VERY_VERBOSE = true;

	/**
	 * Returns "File(line): method()" for the caller, skipping frames whose method names contain
	 * '$'.
	 */
	private static String getCallerInfo() {
		StackTraceElement stackTraceElement[] = (new Exception()).getStackTrace();
		int pos = 1;
		while (stackTraceElement[pos].getMethodName().contains("$")) ++pos;
		return (stackTraceElement[pos].getFileName() + "(" + stackTraceElement[pos].getLineNumber() + "): " + stackTraceElement[pos].getMethodName() + "()");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
    	Log.i(TAG, getCallerInfo() + ": start: " + "intent=[" + intent + "]");

    	// Neither the action nor any extra is read, so every broadcast routed to this receiver
    	// resets the alarm.
    	ReceiveAlarmActivity.clearTimerAlert(context.getApplicationContext());

		Log.i(TAG, getCallerInfo() + ": end");
	}

}
