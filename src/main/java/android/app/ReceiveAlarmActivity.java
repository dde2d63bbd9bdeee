/*
 * Arms a single wall-clock alarm that carries a MyAlarmSystem's settings as intent extras, and
 * handles each delivery of it. onReceive unpacks the extras and acts only when message and action
 * are both set. If MyNativeActivity is in the foreground it records a fire; otherwise it posts a
 * notification and plays an optional asset sound. It then asks MyAlarmSystem for the next time
 * and, unless that is 0, calls setTimerAlert to rearm the alarm and save the settings. The static
 * synchronized methods all share the class lock.
 */
package android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.Calendar;

/**
 * Receiver for the alarm scheduled by setTimerAlert. Each delivery either records a fire or posts
 * a notification, then schedules the next alarm from the same extras. The static mFired and
 * mLastFired are also stored under keys of their own, which putPreference leaves alone, so the
 * getters read a fire back after the process is restarted.
 */
public class ReceiveAlarmActivity extends BroadcastReceiver {
	private static final String TAG = "ReceiveAlarmActivity";
	/**
	 * Every log guard in this class ORs these constants, and DEBUG or VERY_VERBOSE is true in
	 * each, so every guard passes and all start and end lines are logged.
	 */
	private static final boolean RELEASE = false;
	private static final boolean DEBUG = true;
	private static final boolean INFO = true;
	private static final boolean VERBOSE = true;
	private static final boolean VERY_VERBOSE = true;

	private static SoundPool mSoundPool = null;
	private static int mSoundId = -1;
	/**
	 * Holds the id that play returned in the load-complete listener (0 if play failed), so the
	 * next background fire can stop that stream before unloading.
	 */
	private static int mStreamId = 0;
	
	/**
	 * In-memory copies of the fire count and last fire time. The getters prefer the "TimerAlert"
	 * preference values and fall back to these only when a key was never written.
	 */
	private static int mFired = 0;
	private static long mLastFired = 0;
	
	/**
	 * Builds a "File(line): method()" log tag. Frame 0 is this method, so the search starts at 1,
	 * the caller, and steps past frames whose method names contain '$'.
	 */
	private static String getCallerInfo() {
		StackTraceElement stackTraceElement[] = (new Exception()).getStackTrace();
		int pos = 1;
		while (stackTraceElement[pos].getMethodName().contains("$")) ++pos;
		return (stackTraceElement[pos].getFileName() + "(" + stackTraceElement[pos].getLineNumber() + "): " + stackTraceElement[pos].getMethodName() + "()");
	}
	
    public synchronized static void clearNotification(Context context) {
    	if  (RELEASE || DEBUG || INFO) {Log.v(TAG, getCallerInfo() + ": start");}

		// cancelAll removes every notification this app has posted, not only the alarm's.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

    	if  (RELEASE || DEBUG || INFO) {Log.v(TAG, getCallerInfo() + ": end");}
    }
	
	public synchronized static void clearTimerAlert(Context context) {
    	if  (RELEASE || DEBUG || INFO) {Log.v(TAG, getCallerInfo() + ": start");}

		// No extras are set, but PendingIntent matching ignores extras, so the same component and
		// request code 0 find the PendingIntent that setTimerAlert registered, and its alarm is
		// cancelled.
		Intent intent = new Intent(context, ReceiveAlarmActivity.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);

		MyAlarmSystem.clearPreference(context);
		mFired = 0;
		mLastFired = 0;

    	if  (RELEASE || DEBUG || INFO) {Log.v(TAG, getCallerInfo() + ": end");}
    }
	
	public synchronized static void clearTimerAlertFired(Context context) {
    	if  (RELEASE || DEBUG || INFO) {Log.v(TAG, getCallerInfo() + ": start");}
		
    	// Loads the saved settings first so clearFired works on the stored state, which
    	// putPreference then writes back.
    	final MyAlarmSystem myAlarmSystem = new MyAlarmSystem();
		myAlarmSystem.getPreference(context);
		myAlarmSystem.clearFired();
		myAlarmSystem.putPreference(context);
		// The statics are zeroed before putFired because putFired stores whatever they hold; in
		// the other order the old count would be written.
		mFired = 0;
		mLastFired = 0;
		putFired(context);

    	if  (RELEASE || DEBUG || INFO) {Log.v(TAG, getCallerInfo() + ": end");}
	}

	private static void putFired(Context context) {
		context.getSharedPreferences("TimerAlert", Context.MODE_PRIVATE).edit().putInt("Fired", mFired).putLong("LastFired", mLastFired).commit();
	}
	
	public synchronized static int getTimerAlertFired(Context context) {
    	if  (RELEASE || DEBUG || INFO) {Log.v(TAG, getCallerInfo() + ": start");}
		// The stored value wins, and the static is used only as the default when "Fired" is
		// absent; the static is refreshed from storage either way.
		mFired = context.getSharedPreferences("TimerAlert", Context.MODE_PRIVATE).getInt("Fired", mFired);
	
    	if (VERY_VERBOSE) {Log.v(TAG, getCallerInfo() + ": end: ret=" + mFired);}
		return mFired;
	}
	
	public synchronized static long getTimerAlertLastFired(Context context) {
    	if  (RELEASE || DEBUG || INFO) {Log.v(TAG, getCallerInfo() + ": start");}
		mLastFired = context.getSharedPreferences("TimerAlert", Context.MODE_PRIVATE).getLong("LastFired", mLastFired);
	
    	if (VERY_VERBOSE) {Log.v(TAG, getCallerInfo() + ": end: ret=" + mLastFired);}
		return mLastFired;
	}
	
	public synchronized static void setTimerAlert(Context context, MyAlarmSystem myAlarmSystem) {
    	if  (RELEASE || DEBUG || INFO) {Log.v(TAG, getCallerInfo() + ": start");}

		Intent intent = new Intent(context, ReceiveAlarmActivity.class);
		myAlarmSystem.putIntent(intent);

		// FLAG_CANCEL_CURRENT drops any existing PendingIntent for this intent, so the alarm
		// carries the new extras. Every call uses request code 0 and the same component, so at
		// most one timer alarm stays pending.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP reads mNextFireTime as wall-clock milliseconds and wakes the device when that
		// time passes.
		alarmManager.set(AlarmManager.RTC_WAKEUP, myAlarmSystem.mNextFireTime, pendingIntent);

		// Save preference
		myAlarmSystem.putPreference(context);

    	if  (RELEASE || DEBUG || INFO) {Log.v(TAG, getCallerInfo() + ": end");}
		
	}

    public synchronized static void setTimerAlertFired(Context context) {
    	if  (RELEASE || DEBUG || INFO) {Log.v(TAG, getCallerInfo() + ": start");}

		//
		// Set fire flag in preference
		//
    	final MyAlarmSystem myAlarmSystem = new MyAlarmSystem();
		myAlarmSystem.getPreference(context);
		myAlarmSystem.setFired();
		myAlarmSystem.putPreference(context);

		// Save in memory and under the fired keys
		mFired = myAlarmSystem.mFired;
		mLastFired = myAlarmSystem.mLastFired;
		putFired(context);

    	if  (RELEASE || DEBUG || INFO) {Log.v(TAG, getCallerInfo() + ": end");}
	}

	@Override
	synchronized public void onReceive(final Context context, Intent intent) {

    	// The application context outlives this call, so it is used for the work that stores state
    	// or schedules the next alarm.
    	final Context this_context = context.getApplicationContext();
	    	
		// Extract information
		MyAlarmSystem myAlarmSystem = new MyAlarmSystem();
		myAlarmSystem.getIntent(intent);

		if  (RELEASE || DEBUG || INFO || !RELEASE) {
    		Log.v(TAG, getCallerInfo() + ": start: " + "intent=[" + intent + "], startfiretime=" + myAlarmSystem.mStartFireTime + ", " + "nextfiretime=" + myAlarmSystem.mNextFireTime + ", " + "message=[" + myAlarmSystem.mMessage + "], action=[" + myAlarmSystem.mAction + "], sound=[" + myAlarmSystem.mSoundName + "], flag=" + myAlarmSystem.mFlag + ", intervalsecond=" + myAlarmSystem.mInterval + ", intervalendsecond=" + myAlarmSystem.mIntervalEnd);
		}

		Calendar calendar = MyAlarmSystem.ul2cal(myAlarmSystem.mNextFireTime);

		if  (RELEASE || DEBUG || INFO || !RELEASE) {
	    	Log.i(TAG, getCallerInfo() + ": " + String.format("Fired at %d/%d %2d:%02d:%02d", calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)));
		}
		
		// Fire
		if ((myAlarmSystem.mMessage != null) && (myAlarmSystem.mMessage.length() > 0) && (myAlarmSystem.mAction != null) && (myAlarmSystem.mAction.length() > 0)) {

			// Reached only when message and action are both non-empty; otherwise nothing fires and
			// only the rescheduling below runs. In the foreground the fire is just recorded, for
			// getTimerAlertFired to report.
			if (MyNativeActivity.isForeground()) {
				
				if  (RELEASE || DEBUG || INFO || !RELEASE) {
					Log.i(TAG, getCallerInfo() + ": MyNativeActivity is foreground");
				}
				
				setTimerAlertFired(this_context); // Fired flag save
				
			} else {
				if  (RELEASE || DEBUG || INFO || !RELEASE) {
					Log.i(TAG, getCallerInfo() + ": MyNativeActivity is background");
				}
				
				Intent notificationIntent;

				NotificationManager notificationManager = (NotificationManager)this_context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				try {
					// The notification opens com.android.obbboot.ActivityMain when that class
					// loads, and MyNativeActivity when any exception stops the lookup.
					Class<?> act = Class.forName("com.android.obbboot.ActivityMain");
					notificationIntent = new Intent(this_context, act);
					Log.v(TAG, getCallerInfo() + ": set intent obbboot");
				} catch (Exception e) {
					notificationIntent = new Intent(this_context, MyNativeActivity.class);
					Log.v(TAG, getCallerInfo() + ": set intent MyNativeActivity");
				}

	        	PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	    		
	    		// Icon and title come from resources named "status" (drawable) and "app_name"
	    		// (string). getIdentifier returns 0 for a missing name, and getString(0) then
	    		// throws.
	    		int id = this_context.getResources().getIdentifier("status", "drawable", this_context.getPackageName());
				
        		String name = this_context.getString(this_context.getResources().getIdentifier("app_name", "string", this_context.getPackageName()));
        		
        		String description = myAlarmSystem.mMessage;
        		
				// Creating "channel_1" on every delivery is allowed: for an existing channel it
				// only refreshes name and description, and the importance applies only on first
				// creation.
				NotificationChannel notificationChannel = new NotificationChannel("channel_1", name, NotificationManager.IMPORTANCE_DEFAULT);
				notificationChannel.setDescription(description);
				notificationManager.createNotificationChannel(notificationChannel);
				
				final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "channel_1");
				notificationBuilder.setTicker(myAlarmSystem.mMessage).setSmallIcon(id).setContentTitle(name).setContentText(myAlarmSystem.mMessage).setContentIntent(pendingIntent);
				notificationBuilder.build();

				Notification notification = notificationBuilder.build();
				// TODO You may need to cancel your previous notifications, using notificationManager.cancel(id);
				notificationManager.cancel(notification.number);
				// notification.number, which this builder never sets, is the id for both cancel
				// and notify, so each background fire replaces the previous notification.
				notificationManager.notify(notification.number, notification);
    		
	            // Each broadcast gets a new receiver, so one static SoundPool serves them all. It
	            // allows one stream and uses the alarm stream.
	            if ((myAlarmSystem.mSoundName != null) && (myAlarmSystem.mSoundName.length() > 0)) {
	                if (mSoundPool == null) {
	    				mSoundPool = new SoundPool(1, AudioManager.STREAM_ALARM, 0);
	    				// Loading is asynchronous, so playback starts only in this listener once
	    				// it reports success. The listener belongs to whichever receiver created
	    				// the pool and stays attached for later loads.
	    				mSoundPool.setOnLoadCompleteListener(mOnLoadCompleteListener);
	                }
	                // At most one sample stays loaded. mSoundId is -1 when none is. stop takes the
	                // stream id that play returned.
	                if (mSoundId != -1) {
	    				mSoundPool.stop(mStreamId);
	    				mSoundPool.unload(mSoundId);
	                    mSoundId = -1;
	                }

	                // The sound name maps to an asset path: mSoundName "bell" gives
	                // "and/bell.ogg".
	                String file_name = String.format("and/%s.ogg", myAlarmSystem.mSoundName);
	                if  (RELEASE || DEBUG || VERBOSE || !RELEASE) {Log.v(TAG, getCallerInfo() + ": " + "sound file=[" + file_name + "]");}

	    			AssetManager assetManager = context.getAssets();
	    			AssetFileDescriptor assetFileDescriptor = null;
	    			try {
	    				// openFd fails with IOException for a missing or compressed asset. The
	    				// error is printed and mSoundId stays -1, so no playback follows.
	    				assetFileDescriptor = assetManager.openFd(file_name);
	    				mSoundId = mSoundPool.load(assetFileDescriptor, 1);
	    				assetFileDescriptor.close();
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    			}

	            }
			}

		}

		
		//
		// Calculate next
		//
		long nextFireTime = myAlarmSystem.getNextFireTime(false);

		// A next time of 0 ends the chain: no alarm is set, and the saved settings keep their last
		// values.
		if (nextFireTime == 0) {
			Log.i(TAG, getCallerInfo() + ": " + "TimerAlert Finished");
			return;
		}

		// setTimerAlert puts this object's fields back into the new alarm's extras and saves them,
		// so the next delivery sees the same settings with the new time.
		myAlarmSystem.mNextFireTime = nextFireTime;
		
		setTimerAlert(this_context, myAlarmSystem);

		
    	if  (RELEASE || DEBUG || INFO || !RELEASE) {
    		Log.v(TAG, getCallerInfo() + ": end");
    	}
	}

	/**
	 * Status 0 means the sample loaded. It plays once (loop 0) at full volume on both channels,
	 * priority 0 and normal rate, and the stream id is kept for stop.
	 */
	private SoundPool.OnLoadCompleteListener mOnLoadCompleteListener = new SoundPool.OnLoadCompleteListener() {
		@Override
		public void onLoadComplete(SoundPool soundPool, int id, int status) {
			if (status == 0) {
				mStreamId = soundPool.play(id, 1.0f, 1.0f, 0, 0, 1.0f);
			}
		}
    };

}
