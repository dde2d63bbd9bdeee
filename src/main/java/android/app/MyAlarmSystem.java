/*
 * Holds one timer alert (a start time, message, action, sound name, flag bits and repeat settings)
 * and works out when it next fires. setTimerAlert stores the settings and calls
 * getNextFireTime(false) to fill mNextFireTime, and getNextFireTime may also move mStartFireTime
 * forward to today's date when the stored start has gone by. Weekday bits make the schedule
 * weekly. Otherwise it fires once or, with the daily bit, each day. The snooze bit lets it repeat
 * every mInterval seconds up to mIntervalEnd seconds after the start. The same keys carry the
 * settings through an Intent or the private "TimerAlert" shared preferences.
 */
package android.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

public class MyAlarmSystem {
    /**
     * Flag bits for mFlag: the low bits pick snooze and daily modes, and bits 0x0100 to 0x4000
     * mark weekdays in Calendar order from Sunday.
     */
    public static final int TIMERALERTFLAG_SNOOZE = 0x0001;
    public static final int TIMERALERTFLAG_DAILY = 0x0002;

    public static final int TIMERALERTFLAG_SUNDAY = 0x0100;
    public static final int TIMERALERTFLAG_MONDAY = 0x0200;
    public static final int TIMERALERTFLAG_TUESDAY = 0x0400;
    public static final int TIMERALERTFLAG_WEDNESDAY = 0x0800;
    public static final int TIMERALERTFLAG_THURSDAY = 0x1000;
    public static final int TIMERALERTFLAG_FRIDAY = 0x2000;
    public static final int TIMERALERTFLAG_SATURDAY = 0x4000;
    /**
     * Equals 0x7F00, so any weekday bit in mFlag switches getNextFireTime to its weekly branch.
     */
    public static final int TIMERALERTFLAG_WEEKLY_ALL = TIMERALERTFLAG_SUNDAY
            | TIMERALERTFLAG_MONDAY | TIMERALERTFLAG_TUESDAY
            | TIMERALERTFLAG_WEDNESDAY | TIMERALERTFLAG_THURSDAY
            | TIMERALERTFLAG_FRIDAY | TIMERALERTFLAG_SATURDAY;

    /**
     * Set to 1 by setFired and back to 0 by clear, clearFired and setTimerAlert.
     */
    public int mFired;
    public long mLastFired;
    /**
     * Epoch milliseconds from which firings are counted; getNextFireTime keeps its time of day but
     * can move its date forward.
     */
    public long mStartFireTime;
    public long mNextFireTime;
    public String mMessage;
    public String mAction;
    public String mSoundName;
    public int mFlag;
    /**
     * Seconds between repeats and seconds after the start during which repeats may fall; int2ul
     * turns them into milliseconds.
     */
    public int mInterval;
    public int mIntervalEnd;

    private static final String TAG = "MyAlarmSystem";
    private static final boolean RELEASE = false;
    private final boolean LIST_TIMERALERT = true;
    private static final boolean infoEnabled = true;
    private static final boolean verboseEnabled = true;
    private static final boolean verboseDetailEnabled = true;
    private static final boolean debugEnabled = true;

    // Returns "file(line): method()" of the caller, skipping synthetic accessor frames.
    private static String getCallerInfo() {
        // A fresh exception gives the current stack without throwing anything.
        Throwable th = new Exception();
        StackTraceElement[] st = th.getStackTrace();
        // Frame 0 is getCallerInfo itself, so the search starts at its caller.
        int i = 1;
        while (st[i].getMethodName().contains("$")) {
            ++i;
        }
        return st[i].getFileName() + "(" + st[i].getLineNumber() + "): "
                + st[i].getMethodName() + "()";
    }

    /**
     * Uses the default time zone, so the fields read back are local wall-clock values.
     */
    public static Calendar ul2cal(long ul) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ul);
        return cal;
    }

    public static long cal2ul(Calendar cal) {
        return cal.getTimeInMillis();
    }

    public static long int2ul(int value) {
        // The long literal makes the product long, so large second counts do not overflow int.
        return value * 1000L;
    }

    public MyAlarmSystem() {
    }

    /**
     * Returns the earliest firing after now in epoch milliseconds, or 0 when none is found.
     * nextFire selects whether a stale start is moved to today, and both branches may rewrite
     * mStartFireTime.
     */
    public long getNextFireTime(boolean nextFire) {
        long now_ul = System.currentTimeMillis();
        int flag_tmp_ = mFlag;
        int interval_ = mInterval;
        int intervalEnd_ = mIntervalEnd;
        long time_tmp_ = 0;
        if ((flag_tmp_ & TIMERALERTFLAG_WEEKLY_ALL) != 0) {
            long date_tmp_ = mStartFireTime;
            // Only a call with nextFire set, or a start whose whole repeat window has ended, is
            // moved to today.
            if (nextFire || date_tmp_ + int2ul(intervalEnd_) < now_ul) {
                Calendar cal_date = ul2cal(date_tmp_);
                Calendar cal_now = ul2cal(now_ul);
                // Copies today's year, month and day onto the start, keeping its hour, minute,
                // second and millisecond.
                cal_date.set(Calendar.YEAR, cal_now.get(Calendar.YEAR));
                cal_date.set(Calendar.MONTH, cal_now.get(Calendar.MONTH));
                cal_date.set(Calendar.DAY_OF_MONTH,
                        cal_now.get(Calendar.DAY_OF_MONTH));
                date_tmp_ = cal2ul(cal_date);
                // mStartFireTime only moves forward; a start later than today stays as it was.
                if (mStartFireTime < date_tmp_) {
                    mStartFireTime = date_tmp_;
                } else {
                    date_tmp_ = mStartFireTime;
                }
            }
            // When today's slot has already passed, an eighth day is scanned so that the same
            // weekday next week is still reached.
            int weeklyFlagToAdd_ = (date_tmp_ < now_ul) ? 8 : 7;
            // Without snooze the count limit is 1, so with an interval above one second only the
            // slot itself is tried.
            int intervalEndCount_ = ((flag_tmp_ & TIMERALERTFLAG_SNOOZE) != 0) ? intervalEnd_
                    : 1;
            boolean nextTimeFound_ = false;
            for (int i = 0; i < weeklyFlagToAdd_; ++i) {
                // Skips a day whose window, from its slot to intervalEnd seconds later, has
                // already closed.
                if (date_tmp_ + int2ul(intervalEnd_) > now_ul) {
                    Calendar cal_date = ul2cal(date_tmp_);
                    int day_ = cal_date.get(Calendar.DAY_OF_WEEK);
                    if (verboseDetailEnabled) {
                        Log.v(TAG, getCallerInfo()
                                + String.format(": day=%d: weekday=%d, flag=%08x", i, day_ - 1, flag_tmp_ ));
                    }
                    // Weekday bits start at TIMERALERTFLAG_SUNDAY for Calendar.SUNDAY.
                    if ((flag_tmp_ & (TIMERALERTFLAG_SUNDAY << (day_ - 1))) != 0) {
                        long time_wk_tmp_ = date_tmp_;
                        // Tries at most seven times per day, each interval seconds apart. With
                        // snooze, interval 60 and intervalEnd 3600, it tries slot, slot+60 s and
                        // so on up to slot+360 s. An interval of 0 leaves the count at 0 and only
                        // the seven-pass cap ends the loop.
                        for (int j = 0, intervalCount_ = 0; intervalCount_ <= intervalEndCount_
                                && j < 7; ++j, intervalCount_ += interval_) {
                            if (time_wk_tmp_ > now_ul) {
                                Calendar cal_fire_time = ul2cal(time_wk_tmp_);
                                if (infoEnabled) {
                                    Log.i(TAG,
                                            getCallerInfo()
                                                    + ": "
                                                    + String
                                                            .format("firetime=%d/%d %2d:%02d:%02d, weekly",
                                                                    cal_fire_time
                                                                            .get(Calendar.MONTH),
                                                                    cal_fire_time
                                                                            .get(Calendar.DAY_OF_MONTH),
                                                                    cal_fire_time
                                                                            .get(Calendar.HOUR_OF_DAY),
                                                                    cal_fire_time
                                                                            .get(Calendar.MINUTE),
                                                                    cal_fire_time
                                                                            .get(Calendar.SECOND)));
                                }
                                // Days and times are visited in rising order, so the first time
                                // found is the earliest; later passes only log.
                                if (!nextTimeFound_) {
                                    nextTimeFound_ = true;
                                    time_tmp_ = time_wk_tmp_;
                                }
                            }
                            time_wk_tmp_ += int2ul(interval_);
                        }
                    }
                }
                // Steps forward by a fixed 86,400 seconds of milliseconds, not by a calendar day.
                date_tmp_ += int2ul(24 * 60 * 60);
            }
        } else {
            long date_tmp_ = mStartFireTime;
            // With nextFire, only a daily alert is moved; without it, any start whose window has
            // ended is moved. In both cases the start must not lie in the future.
            if (((nextFire) ? ((flag_tmp_ & TIMERALERTFLAG_DAILY) != 0)
                    : date_tmp_ + int2ul(intervalEnd_) < now_ul)
                    && date_tmp_ <= now_ul) {
                Calendar cal_date = ul2cal(date_tmp_);
                Calendar cal_now = ul2cal(now_ul);
                cal_date.set(Calendar.YEAR, cal_now.get(Calendar.YEAR));
                cal_date.set(Calendar.MONTH, cal_now.get(Calendar.MONTH));
                cal_date.set(Calendar.DAY_OF_MONTH,
                        cal_now.get(Calendar.DAY_OF_MONTH));
                date_tmp_ = cal2ul(cal_date);
                // If today's slot is at or before now, the next day's slot is used instead.
                if (date_tmp_ <= now_ul) {
                    date_tmp_ += int2ul(24 * 60 * 60);
                }
                mStartFireTime = date_tmp_;
            }
            // Same count limit as the weekly branch, so without snooze only the start itself is
            // tried when interval exceeds one second.
            int intervalEndCount_ = ((flag_tmp_ & TIMERALERTFLAG_SNOOZE) != 0) ? intervalEnd_
                    : 1;
            // With nextFire and a start still not after now, nothing is searched and 0 is
            // returned.
            if (date_tmp_ > now_ul || !nextFire) {
                boolean nextTimeFound_ = false;
                // An interval of 0 or less, as from empty preferences, gives the start alone.
                for (int intervalCount_ = 0; intervalCount_ <= intervalEndCount_;
                        intervalCount_ += (interval_ > 0) ? interval_ : intervalEndCount_ + 1) {
                    // Example: snooze, interval 60, start 150 s ago. It tries start, start+60 and
                    // start+120, and start+180 s is the first time after now, so that is returned.
                    if (date_tmp_ > now_ul) {
                        if (infoEnabled) {
                            Calendar cal_fire_time = ul2cal(date_tmp_);
                            Log.i(TAG,
                                    getCallerInfo()
                                            + String
                                                    .format(": firetime=%d/%d %2d:%02d:%02d%s",
                                                            cal_fire_time
                                                                    .get(Calendar.MONTH),
                                                            cal_fire_time
                                                                    .get(Calendar.DAY_OF_MONTH),
                                                            cal_fire_time
                                                                    .get(Calendar.HOUR_OF_DAY),
                                                            cal_fire_time
                                                                    .get(Calendar.MINUTE),
                                                            cal_fire_time
                                                                    .get(Calendar.SECOND),
                                                            ((flag_tmp_ & TIMERALERTFLAG_DAILY) != 0) ? ", daily"
                                                                    : ""));
                        }
                        if (!nextTimeFound_) {
                            nextTimeFound_ = true;
                            time_tmp_ = date_tmp_;
                        }
                    }
                    date_tmp_ += int2ul(interval_);
                }
            }
        }
        // 0 doubles as the "no firing" result, which setTimerAlert checks.
        if (time_tmp_ == 0) {
            if (infoEnabled) {
                Log.i(TAG, getCallerInfo() + ": TimerAlert is not set");
            }
        } else {
            if (infoEnabled) {
                Calendar cal_fire_time = ul2cal(time_tmp_);
                Log.i(TAG, getCallerInfo()
                        + String.format(
                                ": Next Fired at %d/%d %2d:%02d:%02d",
                                cal_fire_time.get(Calendar.MONTH),
                                cal_fire_time.get(Calendar.DAY_OF_MONTH),
                                cal_fire_time.get(Calendar.HOUR_OF_DAY),
                                cal_fire_time.get(Calendar.MINUTE),
                                cal_fire_time.get(Calendar.SECOND)));
            }
        }
        return time_tmp_;
    }

    /**
     * Resets firing state and the next fire time but keeps the schedule settings.
     */
    public void clear() {
        if (verboseDetailEnabled) {
            Log.v(TAG, getCallerInfo() + ": start");
        }
        mFired = 0;
        mLastFired = 0;
        mNextFireTime = 0;
        if (verboseDetailEnabled) {
            Log.v(TAG, getCallerInfo() + ": end");
        }
    }

    /**
     * Unlike clear, keeps mNextFireTime.
     */
    public void clearFired() {
        if (verboseDetailEnabled) {
            Log.v(TAG, getCallerInfo() + ": start");
        }
        mFired = 0;
        mLastFired = 0;
        if (verboseDetailEnabled) {
            Log.v(TAG, getCallerInfo() + ": end");
        }
    }

    /**
     * Records the firing that was due, so mNextFireTime should hold the time that has just fired.
     */
    public void setFired() {
        if (verboseDetailEnabled) {
            Log.v(TAG, getCallerInfo() + ": start");
        }
        mFired = 1;
        mLastFired = mNextFireTime;
        if (verboseDetailEnabled) {
            Log.v(TAG, getCallerInfo() + ": end");
        }
    }

    /**
     * date_ul is epoch milliseconds, and interval and intervalEnd are seconds. Returns false when
     * no firing after now can be found; the fields are already overwritten by then and
     * mNextFireTime stays 0.
     */
    public boolean setTimerAlert(long date_ul, String msg, String action,
            String soundName, int flag, int interval, int intervalEnd) {
        if (verboseDetailEnabled) {
            Log.v(TAG, getCallerInfo() + ": start: date=[" + date_ul
                    + "], message=" + msg + "], action=[" + action
                    + "], soundname=[" + soundName + "], flag=" + flag
                    + ", intervalsecond=" + interval + ", intervalendsecond="
                    + intervalEnd);
        }

        // Values of zero or below fall back to one minute and one hour.
        if (interval <= 0) {
            interval = 1 * 60;
        }
        if (intervalEnd <= 0) {
            intervalEnd = 60 * 60;
        }

        mStartFireTime = date_ul;
        mNextFireTime = 0;
        mMessage = msg;
        mAction = action;
        mSoundName = soundName;
        mFlag = flag;
        mInterval = interval;
        mIntervalEnd = intervalEnd;
        mFired = 0;
        mLastFired = 0;
        // Passes false, so a start whose window has already ended is moved to today or tomorrow
        // rather than rejected.
        long time_tmp_ = getNextFireTime(false);
        if (time_tmp_ == 0) {
            Log.w(TAG, getCallerInfo() + ": date(" + date_ul + ") is not valid");
            return false;
        }
        mNextFireTime = time_tmp_;

        if (verboseDetailEnabled) {
            Log.v(TAG, getCallerInfo() + ": end");
        }
        return true;
    }

    /**
     * Long and int extras fall back to the current field values when absent, but the string fields
     * become null when their extras are missing.
     */
    public void getIntent(Intent intent) {
        mStartFireTime = intent.getLongExtra("StartFireTime", mStartFireTime);
        mNextFireTime = intent.getLongExtra("NextFireTime", mNextFireTime);
        mMessage = intent.getStringExtra("Message");
        mAction = intent.getStringExtra("Action");
        mSoundName = intent.getStringExtra("SoundName");
        mFlag = intent.getIntExtra("Flag", mFlag);
        mInterval = intent.getIntExtra("Interval", mInterval);
        mIntervalEnd = intent.getIntExtra("IntervalEnd", mIntervalEnd);
    }

    /**
     * Writes the same keys that getIntent reads.
     */
    public void putIntent(Intent intent) {
        intent.putExtra("StartFireTime", mStartFireTime);
        intent.putExtra("NextFireTime", mNextFireTime);
        intent.putExtra("Message", mMessage);
        intent.putExtra("Action", mAction);
        intent.putExtra("SoundName", mSoundName);
        intent.putExtra("Flag", mFlag);
        intent.putExtra("Interval", mInterval);
        intent.putExtra("IntervalEnd", mIntervalEnd);
    }

    /**
     * Every key falls back to the current field, so missing preferences leave those fields
     * unchanged.
     */
    public void getPreference(Context context) {
        SharedPreferences preference_ = context.getSharedPreferences(
                "TimerAlert", Context.MODE_PRIVATE);
        mStartFireTime = preference_.getLong("StartFireTime", mStartFireTime);
        mNextFireTime = preference_.getLong("NextFireTime", mNextFireTime);
        mMessage = preference_.getString("Message", mMessage);
        mAction = preference_.getString("Action", mAction);
        mSoundName = preference_.getString("SoundName", mSoundName);
        mFlag = preference_.getInt("Flag", mFlag);
        mInterval = preference_.getInt("Interval", mInterval);
        mIntervalEnd = preference_.getInt("IntervalEnd", mIntervalEnd);
    }

    /**
     * commit writes synchronously on the calling thread; its boolean result is ignored.
     */
    public void putPreference(Context context) {
        SharedPreferences preference_ = context.getSharedPreferences(
                "TimerAlert", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference_.edit();
        editor.putLong("StartFireTime", mStartFireTime);
        editor.putLong("NextFireTime", mNextFireTime);
        editor.putString("Message", mMessage);
        editor.putString("Action", mAction);
        editor.putString("SoundName", mSoundName);
        editor.putInt("Flag", mFlag);
        editor.putInt("Interval", mInterval);
        editor.putInt("IntervalEnd", mIntervalEnd);
        editor.commit();
    }

    /**
     * Removes every key in the "TimerAlert" file, not just the ones this class writes.
     */
    public static void clearPreference(Context context) {
        SharedPreferences preference_ = context.getSharedPreferences(
                "TimerAlert", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference_.edit();
        editor.clear();
        editor.commit();
    }
}
