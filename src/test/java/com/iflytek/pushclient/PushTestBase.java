/*
 * Base for the SDK tests. Before each test it resets the host and starts a new in-memory back end
 * on port 18088, the port the config asset names. It registers AppReceiver so that every SDK
 * callback becomes a line in events. Tests then use await and awaitEvent to poll for asynchronous
 * results, and bind to run startWork through to a logged-in connection.
 */
package com.iflytek.pushclient;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;

import com.iflytek.pushclient.data.PushConstants;
import com.iflytek.pushclient.stub.AndroidHost;
import com.iflytek.pushclient.stub.PushBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * An app with the SDK, as a new process, against the stand-in back end on port 18088.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestBase {

    protected static final String APP_ID = "app-1";

    protected PushBackend backend;
    protected Application app;
    /**
     * A copy-on-write list lets the test stream over events while callbacks are still appending to
     * it.
     */
    protected final List<String> events = new CopyOnWriteArrayList<String>();

    /** The app's PushReceiver: each callback becomes one line in events. */
    public class AppReceiver extends PushReceiver {
        @Override
        protected void onBind(Context context, String did, String appId, int errorCode) {
            // A refused bind has no did, so the line reads "bind null app-1 7".
            events.add("bind " + did + " " + appId + " " + errorCode);
        }

        @Override
        protected void onUnBind(Context context, String did, String appId, int errorCode) {
            events.add("unbind " + appId + " " + errorCode);
        }

        @Override
        protected void onMessage(Context context, String msgId, byte[] msgContent) {
            // Decodes the message bytes with the platform's default charset.
            events.add("message " + msgId + " " + new String(msgContent));
        }

        @Override
        protected void onClickNotification(Context context, String msgId, String title, String content, String ext) {
            events.add("click " + msgId + " " + title + " " + content + " " + ext);
        }

        @Override
        protected void onTags(Context context, String opt, String tags, int result) {
            events.add("tags " + opt + " " + tags + " " + result);
        }

        @Override
        protected void onStateChanged(Context context, int state) {
            events.add("state " + state);
        }
    }

    @Before
    public void startApp() throws Exception {
        AndroidHost.reset();
        // Port 18088 is the one the config asset gives for the token, client and resolver servers.
        backend = PushBackend.start(18088);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addAction(PushConstants.ACTION_RECEIVE);
        filter.addAction(PushConstants.ACTION_MESSAGE);
        filter.addAction(PushConstants.ACTION_TAGS);
        filter.addAction(PushConstants.ACTION_NOTIFICATION_CLICK);
        // The receiver hears only these four actions.
        app.registerReceiver(new AppReceiver(), filter);
    }

    @After
    public void stopApp() {
        AndroidHost.reset();
        backend.stop();
    }

    protected void await(BooleanSupplier condition) {
        // Polls for up to 20 seconds; the failure message lists every event seen so far.
        assertTrue("timed out; events: " + events, AndroidHost.await(condition, 20000));
    }

    protected String awaitEvent(String prefix) {
        await(() -> events.stream().anyMatch(e -> e.startsWith(prefix)));
        // Returns the first matching line, so a test waiting for a second event of the same kind
        // must clear events first.
        return events.stream().filter(e -> e.startsWith(prefix)).findFirst().get();
    }

    /** startWork and wait for onBind; returns the did it gave, once the connection logged in. */
    protected String bind() {
        PushManager.startWork(app, APP_ID);
        // For "bind d10000001 app-1 0", field 1 is the did.
        String did = awaitEvent("bind ").split(" ")[1];
        // Also waits for the TCP login, so that the back end has a live connection for pushes.
        await(() -> backend.logins().contains(did));
        return did;
    }
}
