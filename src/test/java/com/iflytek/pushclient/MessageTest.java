/*
 * Tests how pushed items are delivered. A MESSAGE goes to onMessage and is acked. Duplicates and
 * items for another app id are dropped. A NOTIFICATION is shown in the app's style, and its click
 * and clear are handled. The silent time removes sound and vibration. Outside the push time,
 * notifications are cached up to a limit and shown by the window alarm or by an ack, and a ReLogin
 * command rebinds the app with a new did. Every test binds first, then has the back end write a
 * PushPayload to the live connection for that did.
 */
package com.iflytek.pushclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import com.google.protobuf.ByteString;
import com.iflytek.pushclient.connection2.PushTimeAlarmManager;
import com.iflytek.pushclient.core.packet.proto.PushItem;
import com.iflytek.pushclient.core.packet.proto.PushPayload;
import com.iflytek.pushclient.notification.NotificationBuilder;
import com.iflytek.pushclient.stub.AndroidHost;
import com.iflytek.sunflower.FlowerCollector;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class MessageTest extends PushTestBase {

    /**
     * Every item carries title "Title " plus its id, content "Content" and extra "extra"; the
     * event lines asserted below are built from these strings.
     */
    private static PushItem.Builder item(String msgId, PushItem.ItemType type) {
        return PushItem.newBuilder().setMsgId(msgId).setAppId(APP_ID).setType(type)
                .setTitle(ByteString.copyFromUtf8("Title " + msgId))
                .setContent(ByteString.copyFromUtf8("Content"))
                .setExtraContent(ByteString.copyFromUtf8("extra"))
                .setAction(PushItem.ActionType.StartApp);
    }

    /**
     * All items go into one payload and are sent as one frame; the assertion fails if the back end
     * holds no live connection for the did.
     */
    private void push(String did, PushItem.Builder... items) {
        PushPayload.Builder payload = PushPayload.newBuilder();
        for (PushItem.Builder i : items) {
            payload.addMessage(i);
        }
        assertTrue(backend.push(did, payload.build()));
    }

    /**
     * Robolectric's shadow keeps every notification posted so far.
     */
    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void aMessageReachesOnMessageAndIsAcked() {
        String did = bind();

        push(did, item("m1", PushItem.ItemType.MESSAGE));

        // onMessage receives the extra content, not the content, so the event ends in "extra".
        assertEquals("message m1 extra", awaitEvent("message "));
        await(() -> backend.acks().contains(1L));
    }

    @Test
    public void aRepeatedMessageOrOneForAnotherAppIsNotDelivered() {
        String did = bind();

        // Sends m1 twice, m2 for app-2 and then m3; only the first m1 and m3 may reach onMessage,
        // in that order.
        push(did, item("m1", PushItem.ItemType.MESSAGE), item("m1", PushItem.ItemType.MESSAGE),
                item("m2", PushItem.ItemType.MESSAGE).setAppId("app-2"), item("m3", PushItem.ItemType.MESSAGE));

        awaitEvent("message m3");
        assertEquals(Arrays.asList("message m1 extra", "message m3 extra"),
                Arrays.asList(events.stream().filter(e -> e.startsWith("message")).toArray()));
    }

    @Test
    public void aNotificationIsShownInTheAppsStyleAndItsClickAndClearAreHandled() throws Exception {
        NotificationBuilder style = new NotificationBuilder();
        style.setStatusbarIcon(android.R.drawable.stat_notify_chat);
        // The style's status bar icon must come back as the shown notification's small icon.
        PushManager.setNotificationBuilder(app, style);
        String did = bind();

        push(did, item("n1", PushItem.ItemType.NOTIFICATION));

        await(() -> notifications().size() == 1);
        Notification shown = notifications().get(0);
        assertEquals("Title n1", title(shown));
        assertEquals(android.R.drawable.stat_notify_chat, shown.getSmallIcon().getResId());

        // Sending contentIntent acts as a tap; onClickNotification gets msgId, title, content and
        // extra in that order.
        shown.contentIntent.send();
        assertEquals("click n1 Title n1 Content extra", awaitEvent("click "));

        // Sending deleteIntent acts as the user clearing the notification; the only trace is an
        // analytics log with mid n1 and actType Clear.
        shown.deleteIntent.send();
        await(() -> FlowerCollector.logs.stream().anyMatch(
                l -> "n1".equals(l.optString("mid")) && "Clear".equals(l.optString("actType"))));
    }

    @Test
    public void aNotificationInTheSilentTimeIsShownWithoutSoundOrVibration() throws Exception {
        Calendar now = Calendar.getInstance();
        // The window 00:00 to 23:59 leaves out the minute 23:59, so the test sleeps into the next
        // day; at 23:59:20 it sleeps 61000 - 20000 = 41000 ms, waking at 00:00:01.
        if (now.get(Calendar.HOUR_OF_DAY) == 23 && now.get(Calendar.MINUTE) == 59) {
            Thread.sleep(61000 - now.get(Calendar.SECOND) * 1000);
        }
        String did = bind();
        PushManager.setSlientTime(app, new SlientTimeSet("00:00", "23:59"));
        // Lets the silent-time setting reach the service before the push arrives.
        AndroidHost.pump();

        push(did, item("n1", PushItem.ItemType.NOTIFICATION));

        await(() -> notifications().size() == 1);
        // defaults is the bit set of DEFAULT_SOUND, DEFAULT_VIBRATE and DEFAULT_LIGHTS, so 0 means
        // none of them is used.
        assertEquals(0, notifications().get(0).defaults);
    }

    /** Today's and tomorrow's windows are 00:00 to 00:00, so now is outside them. */
    private void setPushTimeOutsideNow(int cachedMsgSize) {
        // Gives 0 for Sunday up to 6 for Saturday, the day numbers PushTimeSet accepts; (today +
        // 1) % 7 turns Saturday's 6 into Sunday's 0.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        PushManager.setPushTime(app, Arrays.asList(new PushTimeSet(today, "00:00", "00:00"),
                new PushTimeSet((today + 1) % 7, "00:00", "00:00")), cachedMsgSize);
        AndroidHost.pump();
    }

    @Test
    public void aNotificationOutsideThePushTimeIsCachedUntilTheWindowAlarm() throws Exception {
        String did = bind();
        setPushTimeOutsideNow(-1);

        push(did, item("n1", PushItem.ItemType.NOTIFICATION));
        // The item is acked even though it is not shown: it waits in the cache.
        await(() -> backend.acks().contains(1L));
        AndroidHost.pump();
        assertTrue(notifications().isEmpty());

        AlarmManager am = app.getSystemService(AlarmManager.class);
        // Takes the first alarm whose PendingIntent is a broadcast to be the push-time window
        // alarm.
        ScheduledAlarm window = shadowOf(am).getScheduledAlarms().stream()
                .filter(a -> a.operation != null && shadowOf(a.operation).isBroadcast()).findFirst().get();
        assertTrue(window.getTriggerAtMs() > System.currentTimeMillis());
        // Firing the window alarm now opens the window, and the cached n1 is shown.
        shadowOf(am).fireAlarm(window);

        await(() -> notifications().size() == 1);
        assertEquals("Title n1", title(notifications().get(0)));
    }

    @Test
    public void theCacheKeepsNoMoreThanItsLimitAndAnAckSendsIt() {
        String did = bind();
        setPushTimeOutsideNow(1);

        // With a cache limit of 1, only n1 of the two notifications is kept.
        push(did, item("n1", PushItem.ItemType.NOTIFICATION), item("n2", PushItem.ItemType.NOTIFICATION));
        await(() -> backend.acks().contains(1L));
        AndroidHost.pump();
        assertTrue(notifications().isEmpty());

        // Acknowledging n1 from the app shows it even though the push time is still outside.
        PushManager.sendAcknowledgement(app, "n1", "NOTIFICATION");

        await(() -> notifications().size() == 1);
        // The result is ignored: this only waits half a second so that a second notification (n2)
        // would have shown up, had it been cached.
        AndroidHost.await(() -> notifications().size() > 1, 500);
        assertEquals("Title n1", title(notifications().get(0)));
    }

    @Test
    public void anInvalidPushTimeIsRefused() {
        PushManager.startWork(app, APP_ID);

        // Day 7 is out of range, so the whole list is refused even though its first entry is
        // valid.
        PushManager.setPushTime(app, Arrays.asList(new PushTimeSet(1, "08:00", "09:00"),
                new PushTimeSet(7, "08:00", "09:00")), 3);
        // Neither 24:00 nor 25:00 is a valid HH:mm time.
        PushManager.setPushTime(app, Arrays.asList(new PushTimeSet(1, "24:00", "25:00")), 3);
        PushManager.setPushTime(app, null, -2);
        // Configures an alarm for an app id that was never bound; like the calls above, it must
        // not broadcast method_pushtime.
        PushTimeAlarmManager.getInstance(app).configPushTimeAlarmFor("app-2");

        assertFalse(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "method_pushtime".equals(i.getStringExtra("method"))));
    }

    @Test
    public void aReLoginCommandBindsTheAppAgainWithANewDid() {
        String did = bind();
        events.clear();

        // The back end forgets which devid had this did, so the login that follows the ReLogin
        // command gets a new did.
        backend.reLogin(did);

        String rebind = awaitEvent("bind ");
        assertTrue(rebind.endsWith(" " + APP_ID + " 0"));
        assertNotEquals(did, rebind.split(" ")[1]);
    }
}
