/*
 * Hashes the standard SM3 test vector "abc" through SM3Hash, and again through SM3 with an
 * explicit length.
 */
package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;

@RunWith(RobolectricTestRunner.class)
public class Sm3Test {
    @Test
    public void sm3OfTheStandardVector() {
        XDJASafeTF tf = Service.start();
        byte[] hash = new byte[32];
        assertEquals(0, tf.SM3Hash("abc".getBytes(), hash));
        // The 32-byte digest is printed as 64 hex digits with leading zeros kept and compared to
        // the vector's known hash.
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", String.format("%064x", new BigInteger(1, hash)));
        byte[] again = new byte[32];
        // Length 3 hashes only the first three bytes of "abcd", so the digest matches the one for
        // "abc".
        assertEquals(0, tf.SM3("abcd".getBytes(), 3, again));
        assertEquals(new BigInteger(1, hash), new BigInteger(1, again));
    }
}
