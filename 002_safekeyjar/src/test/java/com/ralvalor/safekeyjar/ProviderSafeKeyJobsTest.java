package com.ralvalor.safekeyjar;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 002's ProviderSafeKey, started as a caller starts it, through every job group. */
@RunWith(RobolectricTestRunner.class)
public class ProviderSafeKeyJobsTest extends JobGroups {
    @Override
    protected ISafeKey start() {
        activatedByUrl = 1;
        return ProviderSafeKey.makeSafeKey(RuntimeEnvironment.getApplication());
    }
}
