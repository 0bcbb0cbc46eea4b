/*
 * Exercises the push client end to end in one Robolectric test: a receiver registered for four SDK
 * actions prints each callback and flips static flags, and the test polls those flags with
 * AndroidHost.await to step through binding, tagging, a pushed message and a pushed notification.
 * The steps must run in this order, because the did reported to onBind is what the back end pushes
 * to, and the back end must list that did among its logins first. The finally block resets the
 * host and stops the back end even when a wait fails.
 */
package com.iflytek.pushclient.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;

import com.google.protobuf.ByteString;
import com.iflytek.pushclient.PushManager;
import com.iflytek.pushclient.PushReceiver;
import com.iflytek.pushclient.core.packet.proto.PushItem;
import com.iflytek.pushclient.core.packet.proto.PushPayload;
import com.iflytek.pushclient.data.PushConstants;
import com.iflytek.pushclient.stub.AndroidHost;
import com.iflytek.pushclient.stub.PushBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A short app run under Robolectric against the stand-in back end (stubs/): it starts push as
 * "app-1", sets a tag, has the back end push a message and a notification, and prints each
 * callback. Run it with: mvn -B test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** The app's receiver, written as an app writes it. */
    public static class AppReceiver extends PushReceiver {
        /**
         * These fields are written by the callbacks and read by the lambdas polled in run(), so
         * they are volatile to make each write visible to the waiting thread.
         */
        static volatile String did;
        static volatile boolean tagged;
        static volatile boolean messaged;

        @Override
        protected void onBind(Context context, String did, String appId, int errorCode) {
            System.out.println("onBind did=" + did + " appId=" + appId + " errorCode=" + errorCode);
            // Storing a non-null did is what ends the first wait in run().
            AppReceiver.did = did;
        }

        @Override
        protected void onUnBind(Context context, String did, String appId, int errorCode) {
            System.out.println("onUnBind appId=" + appId + " errorCode=" + errorCode);
        }

        @Override
        protected void onMessage(Context context, String msgId, byte[] msgContent) {
            System.out.println("onMessage msgId=" + msgId + " content=" + new String(msgContent));
            messaged = true;
        }

        @Override
        protected void onClickNotification(Context context, String msgId, String title, String content, String ext) {
            System.out.println("onClickNotification msgId=" + msgId + " title=" + title);
        }

        @Override
        protected void onTags(Context context, String opt, String tags, int result) {
            System.out.println("onTags opt=" + opt + " tags=" + tags + " result=" + result);
            // Set whatever the result is, so the wait after setTags ends on a failed tag request
            // as well.
            tagged = true;
        }

        @Override
        protected void onStateChanged(Context context, int state) {
            System.out.println("onStateChanged state=" + state);
        }
    }

    @Test
    public void run() throws Exception {
        // Started before the try, so the finally block only runs once there is a back end to stop.
        PushBackend backend = PushBackend.start(18088);
        try {
            Application app = RuntimeEnvironment.getApplication();
            IntentFilter filter = new IntentFilter();
            filter.addAction(PushConstants.ACTION_RECEIVE);
            filter.addAction(PushConstants.ACTION_MESSAGE);
            filter.addAction(PushConstants.ACTION_TAGS);
            filter.addAction(PushConstants.ACTION_NOTIFICATION_CLICK);
            // The receiver hears only the actions added to this filter.
            app.registerReceiver(new AppReceiver(), filter);

            PushManager.startWork(app, "app-1");
            AndroidHost.await(() -> AppReceiver.did != null, 20000);

            PushManager.setTags(app, "sports");
            AndroidHost.await(() -> AppReceiver.tagged, 20000);

            String did = AppReceiver.did;
            // Waits until the back end lists this did among its logins before addressing pushes to
            // it.
            AndroidHost.await(() -> backend.logins().contains(did), 20000);
            backend.push(did, PushPayload.newBuilder().addMessage(PushItem.newBuilder()
                    .setMsgId("m1").setAppId("app-1").setType(PushItem.ItemType.MESSAGE)
                    .setExtraContent(ByteString.copyFromUtf8("hello"))).build());
            AndroidHost.await(() -> AppReceiver.messaged, 20000);

            // A NOTIFICATION item with a title and a StartApp action; no receiver flag tracks it,
            // so the test waits on the notification manager instead.
            backend.push(did, PushPayload.newBuilder().addMessage(PushItem.newBuilder()
                    .setMsgId("m2").setAppId("app-1").setType(PushItem.ItemType.NOTIFICATION)
                    .setTitle(ByteString.copyFromUtf8("Hello"))
                    .setContent(ByteString.copyFromUtf8("A notification from the back end"))
                    .setAction(PushItem.ActionType.StartApp)).build());
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            // Robolectric's shadow keeps every posted notification, so a non-empty list means at
            // least one was shown.
            AndroidHost.await(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 20000);
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                System.out.println("notification shown: " + n.extras.getString(Notification.EXTRA_TITLE));
            }
        } finally {
            AndroidHost.reset();
            backend.stop();
        }
    }
}
