/*
 * Tests the timer alert from end to end. MyNativeActivity's Ntf calls schedule one RTC_WAKEUP
 * alarm and store the alert in the TimerAlert preferences. deliverWhenDue acts as the host: it
 * moves the clock to the alarm and hands the alarm's intent to ReceiveAlarmActivity. Each delivery
 * records a fire and schedules the next snooze slot until the window ends. The message is posted
 * as a notification when the activity is paused, but not when it is resumed. A boot broadcast to
 * ReceiveAlarmResetActivity and NtfClearTimerAlert each leave no alarm and no stored keys.
 */
package android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

/** The app's System.currentTimeMillis() is the host's clock: ShadowSystem reads it, the looper moves it. */
@RunWith(RobolectricTestRunner.class)
public class TimerAlertTest {
    private Context context;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notes;
    private SharedPreferences stored;

    @Before
    public void host() {
        context = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notes = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // nextAlarm and nothingLeft read this preferences file, so its name must be the one the
        // alarm code writes.
        stored = context.getSharedPreferences("TimerAlert", Context.MODE_PRIVATE);
    }

    /** As the host does when the next alarm is due: moves the clock to it, takes it off and delivers it. */
    private long deliverWhenDue() {
        // getNextScheduledAlarm also takes the alarm off the shadow, so any alarm left afterwards
        // was scheduled by the receiver.
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Idling for exactly the gap puts the clock on triggerAtTime, so the receiver sees the
        // fire time as now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(alarm.triggerAtTime - ShadowSystem.currentTimeMillis()));
        new ReceiveAlarmActivity().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
        return alarm.triggerAtTime;
    }

    private long nextAlarm() {
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The stored NextFireTime must equal the scheduled trigger, so the preferences and the
        // alarm agree.
        assertEquals(alarms.peekNextScheduledAlarm().triggerAtTime, stored.getLong("NextFireTime", 0));
        return alarms.peekNextScheduledAlarm().triggerAtTime;
    }

    private void nothingLeft() {
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(stored.getAll().isEmpty());
    }

    @Test
    public void setFireNotifyRepeatAndClearFromTheActivity() {
        ActivityController<MyNativeActivity> controller = Robolectric.buildActivity(MyNativeActivity.class).setup();
        MyNativeActivity a = controller.get();
        // A negative number of seconds is refused with -1 and writes nothing.
        assertEquals(-1, a.NtfSetTimerAlertBySecond(-3, "Title", "Wake up", "", 0, 0, 0));
        nothingLeft();

        // Snooze every 60 s for 2 cycles.
        long t = ShadowSystem.currentTimeMillis() + 60000;
        // Interval 60 and count 2 store an IntervalEnd of 120 s (60 × 2), so the slots are t, t +
        // 60 s and t + 120 s.
        assertEquals(0, a.NtfSetTimerAlertBySecond(60, "Title", "Wake up", "", MyAlarmSystem.TIMERALERTFLAG_SNOOZE, 60, 2));
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().type);
        assertEquals(t, nextAlarm());
        assertEquals("Wake up", stored.getString("Message", null));
        assertEquals(120, stored.getInt("IntervalEnd", 0));

        // Resumed: a fire is recorded, nothing posted, the next slot scheduled.
        assertEquals(t, deliverWhenDue());
        // One delivery gives a fire count of 1 and a last-fired time of t; the trailing 0 is the
        // delta for the floating-point compare.
        assertEquals(1, a.NtfGetTimerAlertFired());
        assertEquals(t, a.NtfGetTimerAlertLastFired(), 0);
        assertTrue(notes.getAllNotifications().isEmpty());
        assertEquals(t + 60000, nextAlarm());

        // Paused: the message is posted, the last slot scheduled.
        controller.pause();
        // The activity is now paused, so this delivery posts the message as a notification.
        deliverWhenDue();
        assertEquals(1, notes.getAllNotifications().size());
        assertEquals("Wake up", notes.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(t + 120000, nextAlarm());
        assertEquals(0, a.NtfClearNotification());
        assertTrue(notes.getAllNotifications().isEmpty());

        // A boot broadcast clears the schedule, the stored keys, the fire count and the last-fired
        // time.
        new ReceiveAlarmResetActivity().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        nothingLeft();
        assertEquals(0, a.NtfGetTimerAlertFired());
        assertEquals(0, a.NtfGetTimerAlertLastFired(), 0);

        // A one-shot with an empty message notifies nothing and then schedules nothing more.
        assertEquals(0, a.NtfSetTimerAlertBySecond(60, "Title", "", "", 0, 0, 0));
        assertEquals(3600, stored.getInt("IntervalEnd", 0)); // a 0 window falls back to an hour
        deliverWhenDue();
        assertTrue(notes.getAllNotifications().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // By date, local time to the second; a date it cannot read is refused.
        long due = (ShadowSystem.currentTimeMillis() + 60000) / 1000 * 1000;
        // The yyyy/MM/dd HH:mm:ss form in the default zone is accepted; due was rounded down to
        // whole seconds, so the trigger can equal it exactly.
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(due));
        assertEquals(-1, a.NtfSetTimerAlertByDate("in a minute", "Title", "Wake up", "", 0, 0, 0));
        assertEquals(0, a.NtfSetTimerAlertByDate(date, "Title", "Wake up", "", 0, 0, 0));
        assertEquals(due, nextAlarm());
        // NtfClearTimerAlert returns 0 and leaves no alarm and no stored keys.
        assertEquals(0, a.NtfClearTimerAlert());
        nothingLeft();
    }
}
