/*
 * Checks that a LockDev taken before the background open finishes is still released by UnlockDev.
 */
package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockAtStartTest {
    @Test
    public void aLockTakenBeforeTheBackgroundOpenIsReleasedByItsUnlock() throws Exception {
        Service.register();
        ProviderSafeKey key = ProviderSafeKey.makeSafeKey(RuntimeEnvironment.getApplication());
        // The lock is taken at once after makeSafeKey, while the open is still on its way.
        assertEquals(0, key.LockDev());
        BackgroundStart.start(RuntimeEnvironment.getApplication());
        assertEquals(0, key.UnlockDev());
        // Locking succeeds again, so the unlock freed the lock.
        assertEquals(0, key.LockDev());
    }
}
