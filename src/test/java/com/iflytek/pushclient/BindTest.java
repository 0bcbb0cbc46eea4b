/*
 * Tests binding end to end against the local back end. startWork gets a did from the login server,
 * binds the app through the client server and reports the result to onBind. It also covers these
 * cases: a stored binding answered in a later process, a refused bind, a bind that fails on the
 * network and is sent again with the next did, and unbind clearing the client list.
 */
package com.iflytek.pushclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.iflytek.pushclient.connection2.ClientManager;
import com.iflytek.pushclient.connection2.PushConnectionManager;
import com.iflytek.pushclient.stub.AndroidHost;
import com.iflytek.pushclient.util.PreferenceStore;

import org.junit.Test;

import java.time.Duration;

public class BindTest extends PushTestBase {

    @Test
    public void bindGetsADidBindsTheAppAndLogsIn() {
        String did = bind();

        // The back end hands out dids as "d" followed by a counter, which this pattern accepts.
        assertTrue(did.matches("[a-z]\\d+"));
        assertEquals("bind " + did + " " + APP_ID + " 0", awaitEvent("bind "));
        assertTrue(backend.isBound(did, APP_ID));
        assertEquals(did, PushManager.getDid(app));
        // The client list is kept in preferences, which is what lets a later process answer the
        // bind without the server.
        assertTrue(PreferenceStore.getInstance().getString("com.iflytek.pushclient.clients").contains(APP_ID));
    }

    @Test
    public void unbindRemovesTheClient() {
        bind();

        PushManager.stopWork(app);

        assertEquals("unbind " + APP_ID + " 0", awaitEvent("unbind "));
        assertTrue(ClientManager.getInstance(app).getClients().isEmpty());
    }

    @Test
    public void aBoundAppIsAnsweredWithoutTheServer() {
        String did = bind();
        AndroidHost.reset(); // the app's next launch: a new process, its preferences kept
        // Any bind that reached the server would now fail with 7, so a 0 below shows the answer
        // came from the stored binding.
        backend.refuseBinds(7);
        events.clear();

        PushManager.startWork(app, APP_ID);

        assertEquals("bind " + did + " " + APP_ID + " 0", awaitEvent("bind "));
    }

    @Test
    public void aRefusedBindReachesOnBindWithTheServersCode() {
        backend.refuseBinds(7);

        PushManager.startWork(app, APP_ID);

        // A refused bind gives no did, so the concatenated event reads "null".
        assertEquals("bind null " + APP_ID + " 7", awaitEvent("bind "));
        assertFalse(PushManager.isPushEnabled(app));
    }

    @Test
    public void aBindThatMeetsANetworkErrorIsQueuedUntilTheNextDid() {
        PushConnectionManager.getInstance(app);
        // Sends binds to a port where the back end does not listen, so the first bind fails with a
        // network error.
        ClientManager.getInstance(app).setUrl("http://127.0.0.1:9/app.do");
        PushManager.startWork(app, APP_ID);
        await(() -> !backend.logins().isEmpty());
        // The condition never holds, so this waits the full second to show that no onBind came
        // from the failed attempt.
        AndroidHost.await(() -> false, 1000);
        assertFalse(events.stream().anyMatch(e -> e.startsWith("bind ")));

        ClientManager.getInstance(app).setUrl("http://127.0.0.1:18088/app.do");
        // With the stored did gone, onResume fetches a new one, and the queued bind goes out with
        // it.
        PreferenceStore.getInstance().remove("com.iflytek.pushclient.did");
        PushManager.onResume(app);
        AndroidHost.pump();
        // Runs main-looper tasks that were posted with delays of up to three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(awaitEvent("bind ").endsWith(" " + APP_ID + " 0"));
    }
}
