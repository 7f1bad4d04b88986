package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

/** Starts 003's ProviderSafeKey as a caller does and waits for the open its background thread makes. */
class BackgroundStart {
    /**
     * Static, so once one start has seen the open, later starts in the same class loading skip the
     * wait.
     */
    private static boolean opened;

    static ProviderSafeKey start(Context context) throws InterruptedException {
        ProviderSafeKey key = ProviderSafeKey.makeSafeKey(context);
        // Once the device is open, the thread stores the card's type in the library's settings.
        Context app = RuntimeEnvironment.getApplication();
        // Poll up to 100 times at 50 ms (about 5 s); 512 is the type stored after a successful
        // open.
        for (int i = 0; i < 100 && !opened; i++) {
            opened = app.getSharedPreferences("SafeKeyJarConfig.xml", Context.MODE_PRIVATE).getInt("devType", 0) == 512;
            Thread.sleep(50);
        }
        assertEquals(true, opened);
        return key;
    }
}
