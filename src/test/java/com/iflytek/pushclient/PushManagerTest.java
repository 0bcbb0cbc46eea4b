/*
 * Tests the public PushManager calls against a bound app: getDid and cleanCaches, setDeviceId,
 * isPushEnabled from startWork to stopWork, and setHeartRate with its reconnect base and alarm. It
 * also covers breakDown releasing the connection and alarms, setNoDisturbMode writing the silent
 * time, getVersion, and onResume and onPause reaching the analytics calls.
 */
package com.iflytek.pushclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import com.google.protobuf.ByteString;
import com.iflytek.pushclient.client.ClientItem;
import com.iflytek.pushclient.connection.ReconnectionManager;
import com.iflytek.pushclient.connection2.ClientManager;
import com.iflytek.pushclient.core.packet.proto.PushItem;
import com.iflytek.pushclient.core.packet.proto.PushPayload;
import com.iflytek.pushclient.stub.AndroidHost;
import com.iflytek.pushclient.util.PreferenceStore;
import com.iflytek.sunflower.FlowerCollector;

import org.junit.Test;

public class PushManagerTest extends PushTestBase {

    @Test
    public void getDidAnswersTheBoundDidUntilCleanCaches() {
        assertNull(PushManager.getDid(app));
        String did = bind();
        assertEquals(did, PushManager.getDid(app));

        PushManager.cleanCaches(app);

        // After cleanCaches the did reads as an empty string, not null as it did before the first
        // bind.
        assertEquals("", PushManager.getDid(app));
        assertEquals("", PreferenceStore.getInstance().getString("appId"));
        assertTrue(ClientManager.getInstance(app).getClients().isEmpty());
    }

    @Test
    public void setDeviceIdKeepsTheDidUnderThatDevice() {
        PushManager.setDeviceId("device-9");
        String did = bind();
        assertEquals(did, PreferenceStore.getInstance().getString("com.iflytek.pushclient.vdid"));
        // With a device id set, the did is stored under the vdid key and the plain did key stays
        // empty.
        assertEquals("", PreferenceStore.getInstance().getString("com.iflytek.pushclient.did"));

        PushManager.cleanCaches(app);
        events.clear();
        // The same did comes back because the back end answers a devid it has seen with the did it
        // gave before.
        assertEquals(did, bind());
    }

    @Test
    public void pushIsEnabledFromStartWorkToStopWork() {
        assertFalse(PushManager.isPushEnabled(app));
        bind();
        assertTrue(PushManager.isPushEnabled(app));

        PushManager.stopWork(app);
        awaitEvent("unbind ");

        assertFalse(PushManager.isPushEnabled(app));
    }

    @Test
    public void setHeartRateSetsTheReconnectBaseAndTheNextHeartbeat() {
        bind();
        AlarmManager am = app.getSystemService(AlarmManager.class);

        PushManager.setHeartRate(30000, 5, app);
        long now = System.currentTimeMillis();

        // The second argument of setHeartRate is the reconnect base in seconds; the first is the
        // heart rate in milliseconds.
        assertEquals(5, ReconnectionManager.baseIntervalSeconds);
        assertEquals(30000, PreferenceStore.getInstance().getInt("heart_rate", -1));
        long next = shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs();
        // The alarm was set before now was read, so its trigger lies within now + 29000 and now +
        // 30000.
        assertTrue(next > now + 29000 && next <= now + 30000);
    }

    @Test
    public void breakDownReleasesTheConnectionAndTheHeartbeat() {
        String did = bind();
        AlarmManager am = app.getSystemService(AlarmManager.class);
        assertTrue(shadowOf(am).peekNextScheduledAlarm() != null);

        PushManager.breakDown(app);
        AndroidHost.pump();

        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        PushPayload payload = PushPayload.newBuilder().addMessage(PushItem.newBuilder().setMsgId("m1")
                .setAppId(APP_ID).setType(PushItem.ItemType.MESSAGE)
                .setExtraContent(ByteString.copyFromUtf8("x"))).build();
        // push fails only once the back end has seen the socket close, which happens
        // asynchronously, so this polls.
        await(() -> !backend.push(did, payload));
    }

    @Test
    public void setNoDisturbModeSetsTheSilentTime() {
        bind();

        // 22, 0, 7 and 5 become "22:00" to "07:05", with each part padded to two digits.
        PushManager.setNoDisturbMode(app, 22, 0, 7, 5);
        AndroidHost.pump();

        ClientItem item = ClientManager.getInstance(app).getClientItem(APP_ID);
        assertEquals("22:00", item.getSlientTimeSet().getStartTime());
        assertEquals("07:05", item.getSlientTimeSet().getEndTime());
    }

    @Test
    public void getVersionIsTheConfiguredClientVersion() {
        assertEquals("1.0.2", PushManager.getVersion(app));
    }

    @Test
    public void onResumeAndOnPauseReachTheAnalytics() {
        // These counts are static and last across tests, so the test compares against the values
        // read before the calls.
        int resumed = FlowerCollector.resumeCount;
        int paused = FlowerCollector.pauseCount;

        PushManager.onResume(app);
        PushManager.onPause(app);

        assertEquals(resumed + 1, FlowerCollector.resumeCount);
        assertEquals(paused + 1, FlowerCollector.pauseCount);
    }
}
