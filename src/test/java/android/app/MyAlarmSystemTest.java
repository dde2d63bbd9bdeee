package android.app;

import static android.app.MyAlarmSystem.TIMERALERTFLAG_DAILY;
import static android.app.MyAlarmSystem.TIMERALERTFLAG_SNOOZE;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

/**
 * getNextFireTime's rules as its comments state them; expectations come from Calendar. The app's
 * System.currentTimeMillis() is the host's clock, which ShadowSystem reads and which stands still here.
 */
@RunWith(RobolectricTestRunner.class)
public class MyAlarmSystemTest {
    private static final long S = 1000, H = 3600 * S, D = 24 * H;
    private static final int[] WEEKDAY = {MyAlarmSystem.TIMERALERTFLAG_SUNDAY, MyAlarmSystem.TIMERALERTFLAG_MONDAY,
            MyAlarmSystem.TIMERALERTFLAG_TUESDAY, MyAlarmSystem.TIMERALERTFLAG_WEDNESDAY,
            MyAlarmSystem.TIMERALERTFLAG_THURSDAY, MyAlarmSystem.TIMERALERTFLAG_FRIDAY,
            MyAlarmSystem.TIMERALERTFLAG_SATURDAY};
    private TimeZone zone;
    private long now;

    @Before
    public void noonZone() {
        zone = TimeZone.getDefault();
        now = ShadowSystem.currentTimeMillis();
        // A zone without DST in which now is about noon: the hours moved below stay within the day.
        TimeZone.setDefault(new SimpleTimeZone((int) ((12 * H - now % D) / 60000 * 60000), "Noon"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static MyAlarmSystem alert(long start, int flag, int interval, int intervalEnd) {
        MyAlarmSystem m = new MyAlarmSystem();
        m.mStartFireTime = start;
        m.mFlag = flag;
        m.mInterval = interval;
        m.mIntervalEnd = intervalEnd;
        return m;
    }

    private Calendar day(int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.add(Calendar.DATE, days);
        return c;
    }

    /** start's time of day on the date days after today. */
    private long at(long start, int days) {
        Calendar d = day(days), c = Calendar.getInstance();
        c.setTimeInMillis(start);
        c.set(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH));
        return c.getTimeInMillis();
    }

    private int weekday(int days) {
        return WEEKDAY[day(days).get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
    }

    @Test
    public void weeklyFiresOnTheNextFlaggedWeekday() {
        // A start days ago moves onto today, then the first flagged weekday fires.
        long start = now - 3 * D - H;
        MyAlarmSystem m = alert(start, weekday(2) | weekday(5), 60, 60);
        assertEquals(at(start, 2), m.getNextFireTime(false));
        assertEquals(at(start, 0), m.mStartFireTime);
        // Only today flagged, its time passed: the eighth day; DAILY is ignored.
        m = alert(now - H, weekday(0) | TIMERALERTFLAG_DAILY, 60, 60);
        assertEquals(at(now - H, 7), m.getNextFireTime(true));
        // A later start never moves back.
        m = alert(now + 2 * D, weekday(2), 60, 60);
        assertEquals(now + 2 * D, m.getNextFireTime(true));
        assertEquals(now + 2 * D, m.mStartFireTime);
        // Snooze 300 s up to 1800 s: the next slot today; with 60 s only seven slots, then next week.
        m = alert(now - 1000 * S, weekday(0) | TIMERALERTFLAG_SNOOZE, 300, 1800);
        assertEquals(now + 200 * S, m.getNextFireTime(false));
        m = alert(now - 400 * S, weekday(0) | TIMERALERTFLAG_SNOOZE, 60, 1800);
        assertEquals(at(now - 400 * S, 7), m.getNextFireTime(false));
    }

    @Test
    public void dailyRollsOntoTodayOrTomorrowButNotAFutureStart() {
        MyAlarmSystem m = alert(now - D - H, TIMERALERTFLAG_DAILY, 60, 60);
        assertEquals(at(now - H, 1), m.getNextFireTime(true));
        assertEquals(at(now - H, 1), m.mStartFireTime);
        m = alert(now - D + H, TIMERALERTFLAG_DAILY, 60, 60);
        assertEquals(at(now + H, 0), m.getNextFireTime(true));
        m = alert(now + 2 * D - H, TIMERALERTFLAG_DAILY, 60, 60);
        assertEquals(now + 2 * D - H, m.getNextFireTime(true));
    }

    @Test
    public void snoozeFiresEveryIntervalUpToItsEndThenRollsOnceTheWindowPassed() {
        assertEquals(now + 250 * S, alert(now - 350 * S, TIMERALERTFLAG_SNOOZE, 300, 900).getNextFireTime(false));
        assertEquals(now + 10 * S, alert(now - 890 * S, TIMERALERTFLAG_SNOOZE, 300, 900).getNextFireTime(false));
        // Without nextFire, a passed window rolls the start even without DAILY.
        assertEquals(at(now - 1000 * S, 1), alert(now - 1000 * S, TIMERALERTFLAG_SNOOZE, 300, 900).getNextFireTime(false));
    }

    @Test
    public void oneShotReturnsZeroOncePast() {
        MyAlarmSystem m = alert(now - 10 * S, 0, 60, 3600);
        assertEquals(0, m.getNextFireTime(true));
        assertEquals(0, m.getNextFireTime(false));
        // Interval 0, as read from empty preferences: the start alone fires.
        assertEquals(now + 10 * S, alert(now + 10 * S, 0, 0, 0).getNextFireTime(false));
    }
}
