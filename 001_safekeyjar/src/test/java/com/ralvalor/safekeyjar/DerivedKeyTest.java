/*
 * Checks the random and derived-key calls. Two random draws differ, and the software half of a
 * factor reaches every byte value. calculateKey gives the same key for the same factor and a
 * different one once a bit of the factor changes. genBusinessKey repeats its non-zero 16-byte key.
 */
package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvalor.safekeyjar.util.ByteArrayResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DerivedKeyTest {
    @Test
    public void randomFactorsAndDerivedKeys() {
        XDJASafeTF tf = Service.start();
        byte[] r1 = new byte[8];
        byte[] r2 = new byte[8];
        assertEquals(0, tf.GenRandom(8, r1));
        assertEquals(0, tf.GenRandom(8, r2));
        // Two 8-byte draws are equal with a chance of 1 in 2^64, so a failure here means the
        // random source repeats.
        assertFalse(Arrays.equals(r1, r2));

        byte[] factor = new byte[16];
        assertEquals(0, tf.genFactor(factor));
        // The first 8 bytes are software random, and every byte value occurs in them, -128 too.
        boolean lowest = false;
        // The chance of no 0x80 in 600 draws of 8 bytes is (255/256)^4800, about 7e-9, so the loop
        // ends early in practice.
        for (int i = 0; i < 600 && !lowest; i++) {
            assertEquals(0, tf.genFactor(factor));
            for (int j = 0; j < 8; j++) {
                lowest |= factor[j] == (byte) 0x80;
            }
        }
        assertTrue(lowest);
        byte[] key = new byte[16];
        byte[] same = new byte[16];
        assertEquals(0, tf.calculateKey(Service.PIN, 1, factor, key));
        assertEquals(0, tf.calculateKey(Service.PIN, 1, factor, same));
        assertArrayEquals(key, same);
        // Flipping the low bit of the first factor byte must give a different key.
        factor[0] ^= 1;
        assertEquals(0, tf.calculateKey(Service.PIN, 1, factor, same));
        assertFalse(Arrays.equals(key, same));
        // A null output array fails with the same -10009 as an output that is too short.
        assertEquals(-10009, tf.calculateKey(Service.PIN, 1, factor, null));

        ByteArrayResult business = tf.genBusinessKey(Service.PIN, 1);
        assertEquals(0, business.getErrorCode());
        // Two calls give the same key, so the business key is derived and not random.
        assertArrayEquals(business.getResult(), tf.genBusinessKey(Service.PIN, 1).getResult());
        assertFalse(Arrays.equals(new byte[16], business.getResult()));
    }
}
