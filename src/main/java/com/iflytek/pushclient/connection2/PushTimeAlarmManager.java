/*
 * Schedules, for each client held by ClientManager, a broadcast alarm at the start of its next
 * push-time window, using per-weekday window sets keyed by the day number as a string.
 * configPushTimeAlarm does all the work. It picks every client or one by appId, and checks the
 * current time of day to see whether today's window is still ahead. If not, it aims at tomorrow's
 * window, or at tomorrow midnight when tomorrow has none. Setting and cancelling share that
 * calculation and one PendingIntent per appId, so a cancel matches the alarm an earlier call set.
 */
package com.iflytek.pushclient.connection2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.iflytek.pushclient.PushTimeSet;
import com.iflytek.pushclient.client.ClientItem;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.util.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Lazily created and not synchronized; the first context passed is the one kept.
 */
public class PushTimeAlarmManager {
    private Context context;
    private static PushTimeAlarmManager instance;

    private PushTimeAlarmManager(Context context) {
        this.context = context;
    }

    public static PushTimeAlarmManager getInstance(Context context) {
        if (null == instance) {
            instance = new PushTimeAlarmManager(context);
        }
        return instance;
    }

    public void configAllPushTimeAlarms() {
        // A null appId selects every client.
        configPushTimeAlarm(null, false);
    }

    public void configPushTimeAlarmFor(String appId) {
        configPushTimeAlarm(appId, false);
    }

    /**
     * An empty appId covers every client; otherwise only that app's client, if any, is
     * processed. isCancel makes the same calculation cancel alarms instead of setting them.
     */
    public void configPushTimeAlarm(String appId, boolean isCancel) {
        Map<String, ClientItem> clients = ClientManager.getInstance(context).getClients();
        // Without a client map nothing is set or cancelled.
        if (null == clients) {
            return;
        }
        Collection<ClientItem> collection = null;
        // A null or empty appId selects all clients; an appId that is not registered yields an
        // empty list, so nothing happens.
        if (TextUtils.isEmpty(appId)) {
            collection = clients.values();
        } else {
            collection = new ArrayList<ClientItem>();
            if (clients.containsKey(appId)) {
                collection.add(clients.get(appId));
            }
        }
        Calendar calendar = Calendar.getInstance();
        int day = TimeUtil.getDayOfWeek(calendar);
        // Wraps at the end of the week: day 6 gives next day 0.
        int nextDay = (day + 1) % 7;
        // Time of day in milliseconds, compared directly with each set's start in the same unit.
        long currentTime = TimeUtil.getTimeOfDayMillis(calendar);

        for (ClientItem client : collection) {
            Map<String, PushTimeSet> pushTimeSets = client.getPushTimeSets();
            // Clients without push-time sets are skipped, so even a cancel leaves their alarms
            // alone.
            if (null == pushTimeSets || pushTimeSets.size() == 0) {
                continue;
            }
            String clientAppId = client.getAppId();
            String pkgName = client.getPkgName();
            PushTimeSet currSet = pushTimeSets.get(day + "");
            PushTimeSet nextSet = null;
            boolean isNextDay = false;
            // Today's window has not started, so its start becomes the next alarm, and currSet is
            // cleared so no in-window alarm is set; at 07:00 with an 08:00 start, the alarm is
            // today at 08:00.
            if (null != currSet && currentTime <= currSet.getStartTimeLong()) {
                //未到当天的推送起始时间
                nextSet = currSet;
                currSet = null;
            } else {
                // Today's start has passed or today has no set, so the target is tomorrow's set,
                // which may be null.
                nextSet = pushTimeSets.get(nextDay + "");
                isNextDay = true;
            }
            // Now inside today's window, so an alarm is set at today's start, which has already
            // passed; it uses the same PendingIntent as the setAlarm call further down, and that
            // later call replaces it, or cancels it when isCancel is true.
            if (null != currSet && currSet.isPushTime(currentTime)) {
                //当前处于当天的推送时间内，以当天的起始时间设置alarm
                setAlarm(pkgName, clientAppId, TimeUtil.getDayStartMillis(Calendar.getInstance()) + currSet.getStartTimeLong(), false);
            }
            long nextAlarmTime;
            Calendar nextCal = Calendar.getInstance();
            if (null != nextSet) {
                Date startTime = TimeUtil.parseTime(nextSet.getStartTime());
                if (isNextDay) {
                    // At 21:00 on a Tuesday past its window, with Wednesday's set starting at
                    // 09:30, this gives Wednesday 09:30:00; milliseconds are not reset and keep
                    // the current value.
                    nextCal.add(Calendar.DATE, 1);
                }
                nextCal.set(Calendar.HOUR_OF_DAY, startTime.getHours());
                nextCal.set(Calendar.MINUTE, startTime.getMinutes());
                nextCal.set(Calendar.SECOND, startTime.getSeconds());
            } else {
                //没有推送时间设置，直接取明天零点
                nextCal.add(Calendar.DATE, 1);
                nextCal.set(Calendar.HOUR_OF_DAY, 0);
                nextCal.set(Calendar.MINUTE, 0);
                nextCal.set(Calendar.SECOND, 0);
            }
            // 更新下次alarm
            nextAlarmTime = nextCal.getTimeInMillis();
            setAlarm(pkgName, clientAppId, nextAlarmTime, isCancel);
            PushLog.warn("PushTimeAlarmManager", "configPushTimeAlarm | appId = " + clientAppId + ", pkgName = " + pkgName + ", pushTimeAlarm = "
                    + nextAlarmTime + ", cancel = " + isCancel);
        }
    }

    private void setAlarm(String pkgName, String appId, long pushTimeAlarm, boolean isCancel) {
        Intent intent = new Intent("com.iflytek.pushclient.action.METHOD");
        intent.putExtra("method", "method_pushtime_alarm");
        intent.putExtra("appId", appId);
        intent.putExtra("pkgName", pkgName);
        // PendingIntent matching ignores extras, so the request code appId.hashCode() is what
        // keeps one app's alarm apart from another's; the same appId always yields the same
        // PendingIntent, so a new set replaces the old alarm and a cancel finds it.
        PendingIntent alarmPi = PendingIntent.getBroadcast(context, appId.hashCode(), intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (!isCancel) {
            // RTC does not wake the device; the broadcast is delivered once the device is next
            // awake.
            alarmManager.set(AlarmManager.RTC, pushTimeAlarm, alarmPi);
        } else {
            alarmManager.cancel(alarmPi);
        }
    }

    public void cancelPushTimeAlarm(String appId) {
        // Runs the same calculation to rebuild the matching PendingIntent, and cancels only for
        // clients that have push-time sets.
        configPushTimeAlarm(appId, true);
    }
}
