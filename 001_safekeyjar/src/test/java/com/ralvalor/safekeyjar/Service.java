package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.safekeyservice.SafeKeyProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Registers the stand-in service, as the system does for the installed app, and starts the library. */
public class Service {
    public static final String PIN = "111111";

    public static void register() {
        Robolectric.setupContentProvider(SafeKeyProvider.class, SafeKeyProvider.AUTHORITY);
    }

    public static XDJASafeTF start() {
        register();
        XDJASafeTF tf = XDJASafeTF.getInstance();
        // Every test relies on a started library, so init must answer 0 here.
        assertEquals(0, tf.init(RuntimeEnvironment.getApplication()));
        return tf;
    }

    /** Starts against an older service: installed, but its provider hands out no binder. */
    public static XDJASafeTF startWithoutBinder() {
        // With the flag off the provider hands out no binder, and installing the package makes the
        // service app look present.
        SafeKeyProvider.binderEnabled = false;
        PackageInfo info = new PackageInfo();
        info.packageName = "com.ralvalor.safekeyservice";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return start();
    }

    public static XDJA_FILE file(int id, int length, int readmask, int writemask) {
        XDJA_FILE file = new XDJA_FILE();
        // The fid is the id's two bytes, high byte first: 0x0A01 gives {0x0A, 0x01}.
        file.fid = new byte[] {(byte) (id >> 8), (byte) id};
        file.length = length;
        file.readmask = readmask;
        file.writemask = writemask;
        return file;
    }
}
