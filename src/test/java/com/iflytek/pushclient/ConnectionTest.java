/*
 * Tests the long-lived push connection and the single-service rule. The first test covers the
 * reconnect after a drop, with its state events. The second checks that the heartbeat alarm sends
 * a heartbeat and schedules the next alarm. The third reads a zero-length HTTP reply. The fourth
 * shows that a process that cannot take the named local socket binds nothing until that socket is
 * freed.
 */
package com.iflytek.pushclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.net.LocalServerSocket;
import android.os.Looper;

import com.iflytek.pushclient.http.HttpResponseParser;
import com.iflytek.pushclient.http.ParsedResponse;
import com.iflytek.pushclient.stub.AndroidHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public class ConnectionTest extends PushTestBase {

    /**
     * Taking this local socket name first plays another app's push service that already holds it.
     */
    private static final String SOCKET_NAME = "com.iflytek.pushclient.manager.PushService.singelinstance";

    @Test
    public void aDroppedConnectionReportsItsStateAndLogsInAgain() {
        // The second argument is the reconnect base in seconds, so 1 makes the reconnect after the
        // drop quick.
        PushManager.setHeartRate(0, 1, app);
        String did = bind();

        backend.dropConnections();

        awaitEvent("state 1001");
        await(() -> backend.logins().size() == 2);
        // The reconnect logs in with the did bound earlier, not a new one.
        assertEquals(did, backend.logins().get(1));
        awaitEvent("state 1000");
    }

    @Test
    public void theHeartbeatAlarmSendsAHeartbeatAndSetsTheNextAlarm() throws Exception {
        bind();
        // Set while connected, so the live connection must take it: at the default rate a
        // heartbeat this soon after login would be skipped as too frequent.
        PushManager.setHeartRate(2000, 0, app);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        Thread.sleep(600);

        // fireAlarm runs the alarm's intent at once, whatever its trigger time; pump and idleFor
        // then run the work it posts.
        shadowOf(am).fireAlarm(alarm);
        AndroidHost.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        await(() -> backend.heartbeats() == 1);
        // A later trigger time shows that handling the heartbeat scheduled the next alarm.
        assertTrue(shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs() > alarm.getTriggerAtMs());
    }

    @Test
    public void aReplyWithAnEmptyBodyIsRead() throws Exception {
        ParsedResponse reply = HttpResponseParser.parse(new ByteArrayInputStream(
                "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII)));

        // A Content-Length of 0 must give an empty body array.
        assertEquals(0, reply.getBody().length);
    }

    @Test
    public void aClientServiceHandlesNothingAndTakesOverWhenTheMainGoes() throws Exception {
        // While this name is held, the app's service cannot claim it, so startWork below must not
        // bind.
        LocalServerSocket otherApp = new LocalServerSocket(SOCKET_NAME);
        PushManager.startWork(app, APP_ID);
        AndroidHost.await(() -> false, 1000);
        assertFalse(events.stream().anyMatch(e -> e.startsWith("bind ")));

        // Freeing the name makes the service broadcast method_check_pushservice; the second
        // startWork then binds normally.
        otherApp.close();

        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> "method_check_pushservice".equals(i.getStringExtra("method"))));
        PushManager.startWork(app, APP_ID);
        awaitEvent("bind ");
    }
}
