/*
 * Sends APDUs straight to the card after a lock and unlock cycle, and checks the replies byte by
 * byte, status word included.
 */
package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Test
    public void apdusReachTheCard() {
        XDJASafeTF tf = Service.start();
        assertEquals(0, tf.LockDev());
        assertEquals(0, tf.UnlockDev());

        byte[] challenge = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
        byte[] out = new byte[32];
        int[] len = new int[1];
        assertEquals(0, tf.Transmit(challenge, challenge.length, out, len));
        assertEquals(10, len[0]);
        // 8 challenge bytes come first, then the status word 90 00 at offsets 8 and 9, 10 bytes in
        // all.
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, Arrays.copyOfRange(out, 8, 10));
        assertEquals(0, tf.Transmit(new byte[] {0x00, 0x12, 0, 0}, 4, out, len));
        // Transmit still returns 0 for an unknown instruction; the fault shows only in the card's
        // status word 6D 00.
        assertArrayEquals(new byte[] {0x6D, 0x00}, Arrays.copyOf(out, len[0]));

        assertEquals(0, tf.makeTFCosCmd(challenge));
    }
}
