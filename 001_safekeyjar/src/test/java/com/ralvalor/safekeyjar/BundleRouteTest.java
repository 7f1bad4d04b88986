package com.ralvalor.safekeyjar;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every group of card calls through SafeKeyUseProvider's Bundles: the service hands out no binder. */
@RunWith(RobolectricTestRunner.class)
public class BundleRouteTest extends CardCallGroups {
    @Override
    protected ISafeKey start() {
        // Without a binder, every test in CardCallGroups goes through the Bundle route.
        return Service.startWithoutBinder();
    }
}
