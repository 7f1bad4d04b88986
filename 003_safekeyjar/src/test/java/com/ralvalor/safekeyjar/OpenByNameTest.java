/*
 * Checks that the library still opens the card when enumerating devices fails, with the handle
 * opened by name serving later calls. A provider subclass answers EnumDev with -6 and passes every
 * other method to SafeKeyProvider.
 */
package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.ralvalor.safekeyservice.SafeKeyProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OpenByNameTest {
    /** The service as on recent platforms: enumerating devices fails, opening by the app's name works. */
    public static class NoEnumProvider extends SafeKeyProvider {
        /**
         * The result comes back in a Bundle whose "ret" entry carries the return code.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only EnumDev is answered here; every other method keeps the behaviour of
            // SafeKeyProvider.
            if (!method.equals("EnumDev")) {
                return super.call(method, arg, extras);
            }
            Bundle result = new Bundle();
            result.putInt("ret", -6);
            return result;
        }
    }

    @Test
    public void theDeviceOpenedByNameServesLaterCalls() throws Exception {
        // Registering the subclass under the usual authority puts it in place of SafeKeyProvider.
        Robolectric.setupContentProvider(NoEnumProvider.class, SafeKeyProvider.AUTHORITY);
        ProviderSafeKey key = BackgroundStart.start(RuntimeEnvironment.getApplication());
        // The version read on the handle opened by name shows that the handle works.
        assertEquals("SimCOS 1.0", key.getVersion());
    }
}
