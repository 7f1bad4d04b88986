/*
 * Runs RSA through the card: a key pair generated into card files, then public and private
 * operations on it. The first test uses padded calls that pick keys by container arguments or by
 * file id. The second passes the public key as a struct to a raw calculation and checks the result
 * against BigInteger arithmetic.
 */
package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.safekeyjar.util.Arithmetic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RsaTest {
    @Test
    public void publicThenPrivateRoundTripsOnAGeneratedKey() {
        XDJASafeTF tf = Service.start();
        // The public and private keys go into the files that convertToFid gives for (0, 3) and (0,
        // 4).
        assertEquals(0, tf.genRSAKey(Service.PIN, 1, Arithmetic.convertToFid(0, 3), Arithmetic.convertToFid(0, 4)));

        byte[] secret = "session key".getBytes();
        byte[] cipher = new byte[128];
        int[] len = new int[1];
        assertEquals(0, tf.PubKeyCalculate(secret, cipher, len, 0, 1));
        // The block is 128 bytes whatever the input length, here 11 bytes of secret.
        assertEquals(128, len[0]);
        // A wrong PIN first: the private-key call then meets -15 and verifies the PIN it is given.
        assertEquals(5, tf.safeCardVerify("000000", 1));
        // With no verified state left, the call verifies the wrong PIN it is given and returns the
        // tries left, now 4.
        assertEquals(4, tf.PriKeyCalculate("000000", 1, cipher, new byte[128], len, 0, 1));
        byte[] plain = new byte[128];
        assertEquals(0, tf.PriKeyCalculate(Service.PIN, 1, cipher, plain, len, 0, 1));
        // len[0] receives the unpadded length, so the first len[0] bytes are the secret.
        assertArrayEquals(secret, Arrays.copyOf(plain, len[0]));

        // The other way: type-1 padding with the private key, stripped after the public key.
        byte[] signed = new byte[128];
        assertEquals(0, tf.PriKeyCalculate(Service.PIN, 1, secret, signed, len, Arithmetic.convertToFid(0, 4)));
        assertEquals(0, tf.PubKeyCalculate(signed, plain, len, Arithmetic.convertToFid(0, 3)));
        assertArrayEquals(secret, Arrays.copyOf(plain, len[0]));
        // The same call with 3 as its last argument is refused with -10008.
        assertEquals(-10008, tf.PubKeyCalculate(secret, cipher, len, 0, 3));
    }

    @Test
    public void rawKeyPairAndCalculationsUseTheKeysGiven() {
        XDJASafeTF tf = Service.start();
        assertEquals(0, tf.safeCardVerify(Service.PIN, 1));
        XDJA_RSA_PUBKEY pub = new XDJA_RSA_PUBKEY();
        XDJA_RSA_PRIKEY pri = new XDJA_RSA_PRIKEY();
        byte[] pubFid = {0x00, 0x60};
        byte[] priFid = {0x00, 0x61};
        // The pair is created under the files 00 60 and 00 61, and its parts are copied out into
        // pub and pri.
        assertEquals(0, tf.GenRSAKeyPair(1024, pubFid, priFid, pub, pri));
        assertEquals(65537, pub.e);
        BigInteger n = new BigInteger(1, pub.m);
        // The modulus in pub is the product of the primes in pri.
        assertEquals(n, new BigInteger(1, pri.p).multiply(new BigInteger(1, pri.q)));

        byte[] block = new byte[128];
        // A 128-byte block that, read as a big-endian number, is 5.
        block[127] = 5;
        byte[] out = new byte[128];
        int[] len = new int[1];
        // Passing the file id 00 00 makes the call use the key in pub; the calculation adds no
        // padding, so out is 5^65537 mod n.
        assertEquals(0, tf.RSAPubKeyCalc(new byte[] {0, 0}, pub, block, 128, out, len));
        assertEquals(BigInteger.valueOf(5).modPow(BigInteger.valueOf(65537), n), new BigInteger(1, out));
        byte[] back = new byte[128];
        // The private key named by its file id undoes the raw public calculation byte for byte.
        assertEquals(0, tf.RSAPriKeyCalc(priFid, out, 128, back, len));
        assertArrayEquals(block, back);
    }
}
