// Does for the SDK what Android itself would do but Robolectric leaves to the test: runs the main
// looper, runs the services that startService only recorded, fires alarms that are due, and
// ("the process dies") forgets the live services and the SDK's static singletons.
package com.iflytek.pushclient.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Alarms fire only inside pump() once their trigger time has passed, never on their own as they
 * would on a device, and a pass that finds nothing to do ends the loop. Each service class is
 * created once per test Application and never destroyed. So, unlike Android, a service that
 * stopped itself gets its later onStartCommand calls on the same object, without a new onCreate,
 * and its start ids keep counting up. Only reset() or a new Application clears the cache and the
 * counts.
 */
public final class AndroidHost {
    private static final Map<String, Service> services = new HashMap<>();
    private static final Map<String, Integer> startIds = new HashMap<>();
    private static Application servicesApp; // services belong to one test's Application

    private AndroidHost() {}

    /** Runs the main looper, recorded service starts and due alarms until a pass does nothing. */
    public static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != servicesApp) {
            services.clear();
            startIds.clear();
            servicesApp = app;
            // a device's network: Wi-Fi, connected (Robolectric's default has no type name)
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        }
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (int pass = 0; pass < 1000; pass++) {
            boolean busy = !looper.isIdle();
            looper.idle();
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; busy = true) start(app, i);
            long now = System.currentTimeMillis(), elapsed = SystemClock.elapsedRealtime();
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                boolean rtc = a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP;
                if (a.getTriggerAtMs() <= (rtc ? now : elapsed) && alarms.getScheduledAlarms().contains(a)) {
                    alarms.fireAlarm(a); // a repeating alarm is put back at trigger time + interval
                    busy = true;
                }
            }
            if (!busy) return;
        }
    }

    private static void start(Application app, Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null) { // implicit intent: resolve it against the manifest, as Android would
            ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
            if (ri == null || ri.serviceInfo == null) return;
            cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        }
        String cls = cn.getClassName();
        Service s = services.get(cls);
        if (s == null) {
            try {
                Class<? extends Service> c = Class.forName(cls).asSubclass(Service.class);
                s = Robolectric.buildService(c, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no service class " + cls, e);
            }
            services.put(cls, s);
        }
        int id = startIds.merge(cls, 1, Integer::sum);
        s.onStartCommand(intent, 0, id);
    }

    /** pump() and sleep ~20 ms until the condition holds (true) or timeoutMs passes (false). */
    public static boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return condition.getAsBoolean();
            }
        }
    }

    /** "The process dies": live services, the SDK's singletons and its local sockets are gone. */
    public static void reset() {
        services.clear();
        startIds.clear();
        Object pcm = get("com.iflytek.pushclient.connection2.PushConnectionManager", "instance");
        if (pcm != null) {
            try {
                pcm.getClass().getMethod("release").invoke(pcm);
            } catch (Throwable ignored) {
            }
        }
        for (String c : new String[] {"connection2.PushConnectionManager", "connection2.ClientManager",
                "config.ConfigManager", "util.PreferenceStore", "connection2.PushTimeAlarmManager",
                "device.DeviceInfo", "database.MessageDatabase"}) {
            set("com.iflytek.pushclient." + c, "instance", null);
        }
        set("com.iflytek.pushclient.PushManager", "APPID", "");
        set("com.iflytek.pushclient.data.PushConstants", "deviceId", "");
        set("com.iflytek.pushclient.connection.ReconnectionManager", "baseIntervalSeconds", -1);
        ShadowLocalServerSocket.closeAll(); // a dead process's sockets (and socket names) are freed
    }

    private static Field field(String cls, String name) {
        try {
            Field f = Class.forName(cls).getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException | LinkageError e) {
            return null; // class or field not there (yet): skip it
        }
    }

    private static Object get(String cls, String name) {
        Field f = field(cls, name);
        try {
            return f == null ? null : f.get(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static void set(String cls, String name, Object value) {
        Field f = field(cls, name);
        try {
            if (f != null) f.set(null, value);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // final or of another type: leave it
        }
    }
}
