/*
 * Replacement for the OpenVPN engine library's profile store: keeps the one temporary profile in
 * the app's private files, so that get finds it by UUID also after the process restarts.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;

public class ProfileManager {
    private static final String TEMPORARY_PROFILE = "temporary_profile.vp";

    private ProfileManager() {}

    public static void setTemporaryProfile(Context context, VpnProfile profile) {
        final File file = new File(context.getFilesDir(), TEMPORARY_PROFILE);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(profile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The temporary profile when it has this UUID, else null. */
    public static VpnProfile get(Context context, String uuid) {
        final File file = new File(context.getFilesDir(), TEMPORARY_PROFILE);
        if (!file.exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            final VpnProfile profile = (VpnProfile) in.readObject();
            return profile.getUUIDString().equals(uuid) ? profile : null;
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }
}
