/*
 * Runs the symmetric ciphers: encryptData and decryptData with their padding, and the raw SM4, AES
 * and SM1 block calls. In the raw calls, a mode with bit 0 set encrypts and clear decrypts, and
 * 0x10 adds CBC chaining through the iv array; AES in ECB mode is checked against the platform's
 * javax.crypto cipher. The last test uses an SM1 key kept on the card, which needs the PIN.
 */
package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SymmetricTest {
    /**
     * A 16-byte key, the length every call here expects.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    @Test
    public void encryptDataPadsToWholeBlocksAndDecryptDataStripsIt() {
        XDJASafeTF tf = Service.start();
        byte[] twenty = "twenty bytes of text".getBytes();
        byte[] cipher = tf.encryptData(twenty, KEY, 0);
        // 20 bytes are padded to the next multiple of the 16-byte block, 32.
        assertEquals(32, cipher.length);
        assertArrayEquals(twenty, tf.decryptData(cipher, KEY, 0));

        // A whole block still takes a trailing byte, so 16 bytes become 32, padded with 15.
        byte[] block = "sixteen bytes!!!".getBytes();
        cipher = tf.encryptData(block, KEY, 0);
        assertEquals(32, cipher.length);
        byte[] raw = new byte[32];
        // Mode 0 with no iv decrypts in ECB without removing the padding, so raw shows the padding
        // bytes.
        assertEquals(0, tf.SM4KEY(KEY, cipher, 32, 0, raw, null));
        assertEquals(15, raw[31]);
        assertEquals(15, raw[16]);
        assertArrayEquals(block, tf.decryptData(cipher, KEY, 0));
        // A wrong key leaves no valid padding behind in practice.
        byte[] plain = tf.decryptData(cipher, "fedcba9876543210".getBytes(), 0);
        // Either decryptData rejects the wrong-key result as null, or the bytes it returns differ
        // from the original.
        assertFalse(plain != null && Arrays.equals(block, plain));
        // An 8-byte key is refused with null.
        assertNull(tf.encryptData(block, new byte[8], 0));
    }

    @Test
    public void cbcModesChainTheIvAndRoundTrip() throws Exception {
        XDJASafeTF tf = Service.start();
        byte[] data = new byte[32];
        Arrays.fill(data, (byte) 7);
        byte[] out = new byte[32];
        byte[] back = new byte[32];
        byte[] iv = new byte[16];
        assertEquals(0, tf.SM4KEY(KEY, data, 32, 0x11, out, iv));
        // In CBC mode the iv array is overwritten with the last cipher block, ready for a
        // following call to chain on.
        assertArrayEquals(Arrays.copyOfRange(out, 16, 32), iv);
        // Decryption starts from a fresh zero iv, the same iv that the encryption used; the iv
        // array itself now holds the last block.
        assertEquals(0, tf.SM4KEY(KEY, out, 32, 0x10, back, new byte[16]));
        assertArrayEquals(data, back);

        // AESKEY also takes the key length; mode 1 is ECB encryption.
        assertEquals(0, tf.AESKEY(KEY, 16, data, 32, 1, out, null));
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        assertArrayEquals(aes.doFinal(data), out);
        // aeskey takes its arguments in another order, the key after the output; mode 0 decrypts.
        assertEquals(0, tf.aeskey(out, 32, back, KEY, 0, null));
        assertArrayEquals(data, back);
        assertEquals(0, tf.AESKEY(KEY, 16, data, 32, 0x11, out, new byte[16]));
        assertEquals(0, tf.AESKEY(KEY, 16, out, 32, 0x10, back, new byte[16]));
        assertArrayEquals(data, back);

        assertEquals(0, tf.SM1KEY(KEY, data, 32, 0x11, out, new byte[16]));
        assertEquals(0, tf.SM1KEY(KEY, out, 32, 0x10, back, new byte[16]));
        assertArrayEquals(data, back);
    }

    @Test
    public void sm1WithTheCardsKeyNeedsThePin() {
        XDJASafeTF tf = Service.start();
        byte[] data = new byte[16];
        byte[] out = new byte[16];
        byte[] back = new byte[16];
        assertEquals(5, tf.safeCardVerify("000000", 1));
        // Card key 7 needs the verified state that the wrong PIN dropped, so the plain call
        // answers -15.
        assertEquals(-15, tf.SM1(data, 16, 1, out, (byte) 7, null));
        // The PIN form verifies the PIN it is given, then encrypts with card key 7.
        assertEquals(0, tf.SM1(Service.PIN, 1, data, 1, out, (byte) 7, null));
        // The verified state from the previous call lets the plain call decrypt without a PIN.
        assertEquals(0, tf.SM1(out, 16, 0, back, (byte) 7, null));
        assertArrayEquals(data, back);
    }
}
