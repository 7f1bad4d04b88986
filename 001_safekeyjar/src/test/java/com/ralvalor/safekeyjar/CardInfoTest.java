/*
 * Reads the card's identity and location through the facade and checks that the answers agree. The
 * hex id string and the raw id bytes match, the device info reports card type 512, and the mount
 * path from GetTFMountPath equals getSafeCardPath.
 */
package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.safekeyjar.util.ByteArrayResult;
import com.ralvalor.safekeyjar.util.StringResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardInfoTest {
    @Test
    public void cardInfoComesFromTheCard() {
        XDJASafeTF tf = Service.start();
        assertEquals(0, tf.detectSafeCard());
        assertEquals("SimCOS 1.0", tf.getVersion());

        StringResult id = tf.getSafeCardID();
        assertEquals(0, id.getErrorCode());
        assertTrue(id.getResult().matches("[0-9A-F]{32}"));
        ByteArrayResult rawId = tf.getCardID();
        // The raw id is the ASCII bytes of the 32-character hex string, not the 16 bytes it would
        // spell.
        assertArrayEquals(id.getResult().getBytes(), rawId.getResult());

        XDJA_DEVINFO info = new XDJA_DEVINFO();
        assertEquals(0, tf.GetDevInfo(info));
        assertEquals(512, info.cardtype);

        byte[] path = new byte[128];
        int[] len = new int[1];
        assertEquals(0, tf.GetTFMountPath(path, len));
        // The path is /storage/ plus the first 8 characters of the card id.
        assertEquals("/storage/" + id.getResult().substring(0, 8), tf.getSafeCardPath());
        // GetTFMountPath writes len[0] bytes into path; only those are taken as the path.
        assertEquals(new String(path, 0, len[0]), tf.getSafeCardPath());
    }
}
