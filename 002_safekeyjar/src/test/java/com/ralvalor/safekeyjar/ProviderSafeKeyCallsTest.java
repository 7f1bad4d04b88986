package com.ralvalor.safekeyjar;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 002's ProviderSafeKey, started as a caller starts it, through every group of card calls. */
@RunWith(RobolectricTestRunner.class)
public class ProviderSafeKeyCallsTest extends CardCallGroups {
    @Override
    protected ISafeKey start() {
        // The inherited call groups read this flag, so it is set before the key is made.
        activatedByUrl = 1;
        return ProviderSafeKey.makeSafeKey(RuntimeEnvironment.getApplication());
    }
}
