/*
 * Checks two ways the Bundle route fails. One is a reply longer than the array the caller passed.
 * The other is a transport made straight from the application, with no service started, so its
 * provider calls get no answer.
 */
package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertEquals;

import com.ralvalor.SafeKey.XDJA_DEVINFO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BundleTransportTest {
    @Test
    public void aReplyLongerThanTheCallersBufferIsMinus10009() {
        XDJASafeTF tf = Service.startWithoutBinder();
        // 8 bytes are asked for but the array holds 4, so the call returns -10009.
        assertEquals(-10009, tf.GenRandom(8, new byte[4]));
        assertEquals(-10009, tf.GetVersion(new byte[4], new int[1]));
        // The PIN is verified first, so the 50-byte read below can fail only on its 10-byte
        // buffer.
        assertEquals(0, tf.safeCardVerify(Service.PIN, 1));
        assertEquals(-10009, tf.ReadFile(new byte[] {0, 3}, 0, 50, new byte[10]));
    }

    @Test
    public void aProviderThatAnswersNothingIsMinus99998OrMinus10017() {
        SafeKeyUseProvider transport = SafeKeyUseProvider.makeSafeKey(RuntimeEnvironment.getApplication());
        // EnumDev, OpenDev and CloseDev answer -99998 when nothing replies; the calls below answer
        // -10017 instead.
        assertEquals(-99998, transport.EnumDev(0, new int[1]));
        assertEquals(-99998, transport.OpenDev(0, new long[1]));
        assertEquals(-99998, transport.CloseDev(1));
        assertEquals(-10017, transport.GetVersion(new byte[20], new int[1]));
        assertEquals(-10017, transport.GetDevInfo(1, new XDJA_DEVINFO()));
        assertEquals(-10017, transport.ActivateCard(1, new byte[1], 1));
        assertEquals(-10017, transport.VerifyPIN(1, 1, new byte[6], 6));
    }
}
