/*
 * Checks two rules of ProviderSafeKey after its background start: a call that takes a PIN verifies
 * it even for a file that needs none, and a closed handle is reopened and the call retried.
 */
package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderSafeKeyRulesTest {
    @Test
    public void pinCallsVerifyThePinFirstEvenWhereTheCardNeedsNone() throws Exception {
        Service.register();
        ProviderSafeKey key = BackgroundStart.start(RuntimeEnvironment.getApplication());
        assertEquals(0, key.safeCardVerify(Service.PIN, 1));
        byte[] free = {0x00, 0x03};
        byte[] read = new byte[5];
        // File 00 03 reads without a PIN.
        assertEquals(0, key.ReadFile(free, 0, 5, read));
        // A wrong PIN fails the call with the 5 tries left, although the file needs no PIN.
        assertEquals(5, key.readFile("000000", 1, free, 0, 5, read));
        assertEquals(0, key.readFile(Service.PIN, 1, free, 0, 5, read));
    }

    @Test
    public void aLostHandleIsReopenedAndTheCallRetried() throws Exception {
        Service.register();
        ProviderSafeKey key = BackgroundStart.start(RuntimeEnvironment.getApplication());
        assertEquals(0, key.CloseDev());
        // The call finds the handle closed, reopens it and answers with the full count of 6.
        assertEquals(6, key.GetPinTryCount(1));
        // The handle the retry opened is live: closing it succeeds again.
        assertEquals(0, key.CloseDev());
        // Closing a handle that is already closed answers -1.
        assertEquals(-1, key.CloseDev());
    }
}
