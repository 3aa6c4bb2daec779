/*
 * Checks two effects of the application object on start: the notification channels the engine
 * posts to, and a crash handler that keeps an uncaught exception for one later read over the
 * method channel while still handing it to the handler installed before it.
 */
package com.example.back_vpn_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackVpnApplicationTest {
    @Test
    public void startCreatesTheEngineNotificationChannels() {
        // Robolectric builds the application with onCreate already run, so the channels exist
        // before AppHost is made.
        final AppHost host = new AppHost();
        assertTrue(host.app instanceof BackVpnApplication);
        final NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel("openvpn_bg").getImportance());
        assertEquals("Connection status change", nm.getNotificationChannel("openvpn_newstat").getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("openvpn_userreq").getImportance());
    }

    @Test
    public void crashIsWrittenForOneReadAndPassedOn() {
        final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> passedOn = new ArrayList<>();
        try {
            // The recording handler goes in before onCreate runs again, so the handler the app
            // installs passes crashes on to it.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
            final AppHost host = new AppHost();
            host.app.onCreate();
            final RuntimeException crash = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), crash);
            assertSame(crash, passedOn.get(0));

            host.open();
            final String log = (String) host.call("getLastCrashLog").value;
            assertTrue(log.contains("thread=worker\n"));
            assertTrue(log.contains("java.lang.RuntimeException: boom"));
            // A second read answers null, because the saved log is handed out only once.
            assertNull(host.call("getLastCrashLog").value);
        } finally {
            // Restores the process-wide handler so later tests do not run with the app's handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
