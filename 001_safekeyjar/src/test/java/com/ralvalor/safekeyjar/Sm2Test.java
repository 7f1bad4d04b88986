/*
 * Generates an SM2 key pair in files 00 2A and 00 2B, then checks the key read back, the card's
 * signer id and curve parameters, and encryption and signing. Each operation is tried with keys
 * picked by file id, with the key struct passed in, and in the container form that takes a role,
 * PIN, container and key kind. The helper verifies the PIN before generating, so every test leaves
 * role 1 verified.
 */
package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Sm2Test {
    /**
     * File ids of the public and the private key; the generated key pair is stored under them.
     */
    private static final byte[] PUB = {0x00, 0x2A};
    private static final byte[] PRI = {0x00, 0x2B};

    /**
     * Verifies the PIN, generates the pair and returns the public key the card hands back.
     */
    private static XDJA_SM2_PUBKEY generate(XDJASafeTF tf) {
        assertEquals(0, tf.safeCardVerify(Service.PIN, 1));
        XDJA_SM2_PUBKEY pub = new XDJA_SM2_PUBKEY();
        assertEquals(0, tf.GenSM2KeyPair(PUB, PRI, pub, new XDJA_SM2_PRIKEY()));
        return pub;
    }

    @Test
    public void keysIdAndCurveComeFromTheCard() {
        XDJASafeTF tf = Service.start();
        XDJA_SM2_PUBKEY pub = generate(tf);
        XDJA_SM2_PUBKEY read = new XDJA_SM2_PUBKEY();
        assertEquals(0, tf.ReadSm2PubKey(PUB, read));
        assertArrayEquals(pub.x, read.x);
        assertArrayEquals(pub.y, read.y);

        byte[] id = new byte[32];
        int[] len = new int[1];
        assertEquals(0, tf.GetSM2Id(id, len));
        // len[0] gives the id's length; the card answers with a 16-character default id.
        assertEquals("1234567812345678", new String(id, 0, len[0]));

        XDJA_SM2_PARAM param = new XDJA_SM2_PARAM();
        assertEquals(0, tf.GetSM2Param(param));
        // p matches the modulus of the SM2 curve recommended in the standard.
        assertEquals(new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16), new BigInteger(1, param.p));
        BigInteger p = new BigInteger(1, param.p), x = new BigInteger(1, pub.x), y = new BigInteger(1, pub.y);
        // The public key lies on the curve y^2 = x^3 + ax + b.
        assertEquals(y.pow(2).mod(p), x.pow(3).add(new BigInteger(1, param.a).multiply(x)).add(new BigInteger(1, param.b)).mod(p));
    }

    @Test
    public void encryptDecryptSignAndVerifyByFileId() {
        XDJASafeTF tf = Service.start();
        XDJA_SM2_PUBKEY pub = generate(tf);
        byte[] data = "sm2 data".getBytes();
        byte[] cipher = new byte[256];
        byte[] gm = new byte[256];
        byte[] plain = new byte[256];
        int[] len = new int[1];
        int[] gmLen = new int[1];
        // With null as the key struct, the public key is taken from file PUB.
        assertEquals(0, tf.SM2Encrypt(PUB, null, data, data.length, cipher, len));
        // The cipher adds a fixed 97 bytes to the plain text: 8 bytes of data give 105.
        assertEquals(97 + data.length, len[0]);
        // The file id 00 00 makes the call use the struct pub in place of a key file.
        assertEquals(0, tf.SM2EncryptGM(new byte[] {0, 0}, pub, data, data.length, gm, gmLen));
        // len serves twice: len[0] passes the cipher's length in, and len receives the plain
        // text's length.
        assertEquals(0, tf.SM2Decrypt(PRI, cipher, len[0], plain, len));
        assertArrayEquals(data, Arrays.copyOf(plain, len[0]));
        assertEquals(0, tf.SM2DecryptGM(PRI, gm, gmLen[0], plain, len));
        assertArrayEquals(data, Arrays.copyOf(plain, len[0]));
        // The two forms differ in layout: a GM cipher does not decrypt as a plain one.
        assertEquals(-41, tf.SM2Decrypt(PRI, gm, gmLen[0], plain, len));

        byte[] sign = new byte[64];
        // The 0 before the data is passed the same way to sign and to verify, and the signature is
        // 64 bytes.
        assertEquals(0, tf.SM2Sign(PUB, PRI, 0, data, data.length, sign, len));
        assertEquals(64, len[0]);
        assertEquals(0, tf.SM2SignVerify(PUB, 0, null, data, data.length, sign));
        // The file id 00 00 with a struct verifies against pub, the same as the file-based call.
        assertEquals(0, tf.SM2SignVerify(new byte[] {0, 0}, 0, pub, data, data.length, sign));
        data[0] ^= 1;
        // Changing one bit of the data makes verification fail with -50.
        assertEquals(-50, tf.SM2SignVerify(PUB, 0, null, data, data.length, sign));
    }

    @Test
    public void containerFormsUseTheContainersKeyFiles() {
        XDJASafeTF tf = Service.start();
        generate(tf); // 00 2A / 00 2B: the public and private key of container 0's encryption certificate
        // The wrong PIN drops the verified state, so each container call must verify Service.PIN
        // itself.
        assertEquals(5, tf.safeCardVerify("000000", 1));
        byte[] data = "container".getBytes();
        byte[] cipher = new byte[256];
        byte[] plain = new byte[256];
        int[] len = new int[1];
        // Arguments before the data: role 1, PIN, container 0, then key kind 1, which selects the
        // pair stored under 00 2A / 00 2B.
        assertEquals(0, tf.SM2Encrypt(1, Service.PIN, 0, 1, data, data.length, cipher, len));
        assertEquals(0, tf.SM2Decrypt(1, Service.PIN, 0, 1, cipher, len[0], plain, len));
        assertArrayEquals(data, Arrays.copyOf(plain, len[0]));
        assertEquals(0, tf.SM2EncryptGM(1, Service.PIN, 0, 1, data, data.length, cipher, len));
        assertEquals(0, tf.SM2DecryptGM(1, Service.PIN, 0, 1, cipher, len[0], plain, len));
        assertArrayEquals(data, Arrays.copyOf(plain, len[0]));

        byte[] sign = new byte[64];
        assertEquals(0, tf.SM2Sign(1, Service.PIN, 0, 1, 0, data, data.length, sign, len));
        assertEquals(0, tf.SM2SignVerify(1, Service.PIN, 0, 1, 0, data, data.length, sign));
        // Key kind 2 does not hold the pair that signed, so verification answers -31.
        assertEquals(-31, tf.SM2SignVerify(1, Service.PIN, 0, 2, 0, data, data.length, sign));
        // Key kind 3 is refused before any signing, with -10005.
        assertEquals(-10005, tf.SM2Sign(1, Service.PIN, 0, 3, 0, data, data.length, sign, len));
    }
}
