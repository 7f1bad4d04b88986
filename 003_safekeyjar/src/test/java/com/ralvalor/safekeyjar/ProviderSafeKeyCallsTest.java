package com.ralvalor.safekeyjar;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 003's ProviderSafeKey, started as a caller starts it, through every group of card calls. */
@RunWith(RobolectricTestRunner.class)
public class ProviderSafeKeyCallsTest extends CardCallGroups {
    @Override
    protected ISafeKey start() {
        activatedByUrl = 1;
        try {
            // Waits for the background open, so the inherited groups never run against an unopened
            // device; an interruption fails the test.
            return BackgroundStart.start(RuntimeEnvironment.getApplication());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
