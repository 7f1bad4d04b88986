/*
 * Checks two rules of ProviderSafeKey made directly from the application context: the calls that
 * take a PIN verify it when the card asks for one, and a closed handle is reopened for the next
 * call.
 */
package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertEquals;

import com.ralvalor.SafeKey.XDJA_FILE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderSafeKeyRulesTest {
    private ProviderSafeKey key;

    @Before
    public void start() {
        // The provider has to be registered before makeSafeKey, which reaches the service through
        // it.
        Service.register();
        key = ProviderSafeKey.makeSafeKey(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pinCallsVerifyThePinWhenTheCardAsksForIt() {
        assertEquals(5, key.safeCardVerify("000000", 1));
        XDJA_FILE file = Service.file(0x0D01, 4, 1, 1);
        assertEquals(-15, key.CreateFile(file));
        // After the earlier wrong PIN, this is the second one in a row, leaving 4 tries.
        assertEquals(4, key.createFile("000000", 1, file));
        assertEquals(0, key.createFile(Service.PIN, 1, file));
        // The correct verify inside createFile reset the count, so this wrong PIN leaves 5 again.
        assertEquals(5, key.safeCardVerify("000000", 1));
        byte[] read = new byte[4];
        assertEquals(-15, key.ReadFile(file.fid, 0, 4, read));
        assertEquals(0, key.readFile(Service.PIN, 1, file.fid, 0, 4, read));
    }

    @Test
    public void aLostHandleIsReopenedAndTheCallRetried() {
        // Closes the handle the key was using.
        assertEquals(0, key.CloseDev());
        assertEquals(0, key.safeCardVerify(Service.PIN, 1));
        // The handle the retry opened is live: closing it succeeds again.
        assertEquals(0, key.CloseDev());
        // Closing a handle that is already closed answers -1.
        assertEquals(-1, key.CloseDev());
    }
}
