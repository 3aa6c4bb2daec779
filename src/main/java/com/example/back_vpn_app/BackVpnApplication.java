/*
 * Sets up process-wide state when the application starts. It initialises OpenVPN's
 * GlobalPreferences with three false flags, registers three notification channels on Android 8.0
 * and later, and installs a default uncaught-exception handler. That handler writes the process
 * name, thread name and stack trace to last_crash.txt in the app's files directory, then passes
 * the crash to whichever handler was installed before it. Each step is wrapped so that a failure
 * in one never stops the others or the app from starting.
 */
package com.example.back_vpn_app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Build;

import de.blinkt.openvpn.core.GlobalPreferences;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import unnamed.TextFiles;

public final class BackVpnApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            GlobalPreferences.setInstance(false, false, false);
        } catch (Throwable ignored) {}

        // NotificationChannel exists only from API 26, so older versions skip channel creation
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                createNotificationChannels();
            } catch (Throwable ignored) {}
        }

        // Record the last crash to a file, then hand over to the previous handler
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The earlier handler is captured before it is replaced so the chain is kept; if none was
        // set, nothing else runs after the crash file is written.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                final StringWriter stack = new StringWriter();
                e.printStackTrace(new PrintWriter(stack));
                String proc = "unknown";
                try {
                    // getProcessName exists only from API 28; on older versions the call throws
                    // and the name stays "unknown".
                    proc = Application.getProcessName();
                } catch (Throwable ignored) {}
                final File f = new File(getFilesDir(), "last_crash.txt");
                TextFiles.writeText(f,
                    "process=" + proc + "\n" +
                    "thread=" + t.getName() + "\n" +
                    stack);
            } catch (Throwable ignored) {}
            // This sits outside the file-writing try, so the previous handler still runs even if
            // building or writing the report fails.
            if (previous != null) {
                previous.uncaughtException(t, e);
            }
        });
    }

    /**
     * Callers must check for API 26 or later. Creating a channel whose ID already exists updates
     * its name and description instead of adding a duplicate, so running this on every start is
     * harmless.
     */
    private void createNotificationChannels() {
        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Minimum importance keeps background notifications silent and out of the status bar.
        final NotificationChannel bg = new NotificationChannel(
            "openvpn_bg",
            getString(de.blinkt.openvpn.R.string.channel_name_background),
            NotificationManager.IMPORTANCE_MIN);
        bg.setDescription(getString(de.blinkt.openvpn.R.string.channel_description_background));
        bg.enableLights(false);
        bg.setLightColor(Color.DKGRAY);
        nm.createNotificationChannel(bg);

        final NotificationChannel status = new NotificationChannel(
            "openvpn_newstat",
            getString(de.blinkt.openvpn.R.string.channel_name_status),
            NotificationManager.IMPORTANCE_LOW);
        status.setDescription(getString(de.blinkt.openvpn.R.string.channel_description_status));
        status.enableLights(true);
        status.setLightColor(Color.BLUE);
        nm.createNotificationChannel(status);

        // High importance lets notifications on this channel make sound and appear as heads-up
        // alerts.
        final NotificationChannel userreq = new NotificationChannel(
            "openvpn_userreq",
            getString(de.blinkt.openvpn.R.string.channel_name_userreq),
            NotificationManager.IMPORTANCE_HIGH);
        userreq.setDescription(getString(de.blinkt.openvpn.R.string.channel_description_userreq));
        userreq.enableVibration(true);
        userreq.setLightColor(Color.CYAN);
        nm.createNotificationChannel(userreq);
    }
}
