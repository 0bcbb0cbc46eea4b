/*
 * Tests the time rules that need no running service. TimeUtil turns HH:mm strings into
 * milliseconds since midnight and reads the day number, the time of day and the start of the day
 * from a Calendar. PushTimeSet and SlientTimeSet check their day and times and include both ends
 * of a window. The config asset points every server at the local back end.
 */
package com.iflytek.pushclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.iflytek.pushclient.config.PushConfig;
import com.iflytek.pushclient.config.ConfigManager;
import com.iflytek.pushclient.util.TimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TimeRulesTest {

    @Test
    public void timesAreHoursAndMinutesSinceMidnight() {
        // 08:30 is (8 × 60 + 30) × 60000 = 30600000 ms.
        assertEquals(30600000L, TimeUtil.timeToLong("08:30"));
        // 23:59 is 1439 × 60000 = 86340000 ms.
        assertEquals(86340000L, TimeUtil.timeToLong("23:59"));
        assertTrue(TimeUtil.isValidTime("00:00"));
        assertFalse(TimeUtil.isValidTime("24:00"));
        // The hour must have two digits.
        assertFalse(TimeUtil.isValidTime("8:30"));
        assertFalse(TimeUtil.isValidTime("08:60"));
        assertFalse(TimeUtil.isValidTime(null));

        Calendar sunday = Calendar.getInstance();
        sunday.set(2026, Calendar.DECEMBER, 13, 8, 30, 15);
        sunday.set(Calendar.MILLISECOND, 0);
        assertEquals(0, TimeUtil.getDayOfWeek(sunday));
        sunday.add(Calendar.DATE, 6);
        // Six days after a Sunday is Saturday, day 6.
        assertEquals(6, TimeUtil.getDayOfWeek(sunday));
        // 8:30:15 is 30600000 + 15000 = 30615000 ms into the day.
        assertEquals(30615000L, TimeUtil.getTimeOfDayMillis(sunday));
        // The day starts at the moment minus its time of day.
        assertEquals(sunday.getTimeInMillis() - 30615000L, TimeUtil.getDayStartMillis(sunday));
    }

    @Test
    public void windowsIncludeBothEndsAndNeedAValidDay() {
        PushTimeSet set = new PushTimeSet(3, "08:00", "09:00");
        assertTrue(set.isValid());
        assertTrue(set.isPushTime("08:00"));
        assertTrue(set.isPushTime("09:00"));
        assertFalse(set.isPushTime("09:01"));
        assertFalse(new PushTimeSet(-1, "08:00", "09:00").isValid());
        assertFalse(new PushTimeSet(7, "08:00", "09:00").isValid());
        // One malformed time ("9:00") makes the whole set invalid.
        assertFalse(new SlientTimeSet("08:00", "9:00").isValid());
        assertTrue(new SlientTimeSet("12:00", "13:00").isSlientTime("12:30"));
    }

    @Test
    public void theConfigAssetNamesTheServers() {
        PushConfig config = ConfigManager.getInstance(RuntimeEnvironment.getApplication()).getConfig();
        assertEquals("http://127.0.0.1:18088/login.do", config.getServerConfig().getTokenServer());
        assertEquals("http://127.0.0.1:18088/sip/resolver", config.getServerConfig().getDnsServer());
        assertEquals(240000, config.getIntervalConfig().getInterval());
        assertFalse(config.getClientParams().isDaemon());
    }
}
