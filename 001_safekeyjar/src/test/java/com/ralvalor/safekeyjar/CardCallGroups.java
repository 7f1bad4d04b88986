/*
 * Holds one test per group of card calls, shared by subclasses that each say through start() which
 * ISafeKey to drive. Before every test the service is registered, the object is started and PIN
 * role 1 is verified, so the tests may use calls that need a verified PIN. Each test chains calls
 * whose results feed the next, such as an encryption whose output is decrypted again, and then
 * asserts on both the error codes and the returned bytes.
 */
package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PRIKEY;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.safekeyjar.util.Arithmetic;

import org.junit.Before;
import org.junit.Test;

import java.security.cert.CertificateFactory;
import java.util.Arrays;

/**
 * One short test for each group of calls, from card info to the device, against the stand-in
 * service, through the ISafeKey that a subclass starts as a caller does: 001's facade on the
 * Bundle route, 002's and 003's ProviderSafeKey.
 */
public abstract class CardCallGroups {
    /**
     * Set anew in startAndVerify before each test; subclasses only supply it through start().
     */
    protected ISafeKey tf;
    /** What ActivateCardByURL answers once the card is activated: the facade maps the service's 1 to 0. */
    protected int activatedByUrl = 0;
    /**
     * Shared output buffer, 256 bytes, large enough for each reply below; JUnit makes a new
     * instance for each test, so no test sees another's bytes.
     */
    private final byte[] out = new byte[256];
    private final int[] len = new int[1];

    protected abstract ISafeKey start();

    @Before
    public void startAndVerify() {
        Service.register();
        tf = start();
        assertEquals(0, tf.safeCardVerify(Service.PIN, 1));
    }

    @Test
    public void cardInfo() {
        assertEquals(0, tf.detectSafeCard());
        assertEquals("SimCOS 1.0", tf.getVersion());
        assertTrue(tf.getSafeCardID().getResult().matches("[0-9A-F]{32}"));
        assertEquals("/storage/" + tf.getSafeCardID().getResult().substring(0, 8), tf.getSafeCardPath());
    }

    @Test
    public void pins() {
        // Role 2 starts with 6 tries; once its PIN is changed, verifying the old PIN returns 5,
        // one try fewer, and ReloadPIN with the 8-byte code then sets the PIN back.
        assertEquals(6, tf.GetPinTryCount(2));
        assertEquals(0, tf.ChangePIN(2, Service.PIN.getBytes(), 6, "333333".getBytes(), 6));
        assertEquals(5, tf.VerifyPIN(2, Service.PIN.getBytes(), 6));
        assertEquals(0, tf.ReloadPIN(2, "12345678".getBytes(), 8, Service.PIN.getBytes(), 6));
    }

    @Test
    public void files() {
        XDJA_FILE file = Service.file(0x0C01, 8, 1, 1);
        assertEquals(0, tf.createFile(Service.PIN, 1, file));
        assertEquals(0, tf.SelectFile(file.fid));
        assertEquals(0, tf.writeFile(Service.PIN, 1, file.fid, 0, 3, "abc".getBytes()));
        assertEquals(0, tf.readFile(Service.PIN, 1, file.fid, 1, 2, out));
        // Reading 2 bytes from offset 1 of "abc" gives "bc".
        assertEquals("bc", new String(out, 0, 2));
        assertEquals(0, tf.DeleteFile(file.fid));
    }

    @Test
    public void certificates() throws Exception {
        byte[] cert = "not a real certificate".getBytes();
        // The certificate written at convertToFid(1, 5) is the one that
        // getSafeCardBinaryCertification(1, 2) reads back, so the two numberings must stay in
        // step.
        assertEquals(0, tf.WriteCert(Arithmetic.convertToFid(1, 5), cert, cert.length));
        assertArrayEquals(cert, tf.getSafeCardBinaryCertification(1, 2).getResult());
        // Issued by "CN=Beta Root,O=Beta Org": the organisation is the name's last RDN.
        cert = certificate("/org-last.pem");
        assertEquals(0, tf.WriteCert(Arithmetic.convertToFid(2, 2), cert, cert.length));
        assertEquals("Beta Org", tf.getCertOrg(Arithmetic.convertToFid(2, 2)).getResult());
        // Issued by "CN=Gamma Root": no organisation at all.
        cert = certificate("/no-org.pem");
        assertEquals(0, tf.WriteCert(Arithmetic.convertToFid(2, 2), cert, cert.length));
        assertEquals("", tf.getCertOrg(Arithmetic.convertToFid(2, 2)).getResult());
        // The container table: 00 27 with an encryption certificate (flag 0x08), 00 2E with both (0x09).
        byte[] table = {0x00, 0x27, 0, 0, 0x08, 0x00, 0x2E, 0, 0, 0x09, (byte) 0xFF, (byte) 0xFF, 0, 0, 0x09};
        // Each record is 5 bytes, a 2-byte container id, two bytes, then a flag byte. The table
        // ends at FF FF, so the third record is never counted even though its flag is 0x09.
        assertEquals(0, tf.WriteFile(new byte[] {0x00, 0x03}, 0, table.length, table));
        int[] count = new int[1];
        byte[] ids = new byte[20];
        assertEquals(0, tf.getCertInfo((byte) 1, count, ids));
        // Type 1 counts every record with the 0x08 flag bit set, and both records here have it, so
        // the count is 2.
        assertEquals(2, count[0]);
        assertArrayEquals(new byte[] {0x00, 0x27, 0x00, 0x2E}, Arrays.copyOf(ids, 4));
    }

    static byte[] certificate(String resource) throws Exception {
        // CertificateFactory parses the PEM resource, and getEncoded returns its DER bytes, which
        // is what the card stores.
        return CertificateFactory.getInstance("X.509")
                .generateCertificate(CardCallGroups.class.getResourceAsStream(resource)).getEncoded();
    }

    @Test
    public void rsa() {
        // The RSA pair is made in the fids from convertToFid(0, 3) and (0, 4), which the next two
        // calls then use.
        assertEquals(0, tf.genRSAKey(Service.PIN, 1, Arithmetic.convertToFid(0, 3), Arithmetic.convertToFid(0, 4)));
        assertEquals(0, tf.PubKeyCalculate("rsa".getBytes(), out, len, 0, 1));
        // Only the first 128 bytes of out, one 1024-bit block, go back in, and the private
        // operation recovers "rsa" with its length in len.
        assertEquals(0, tf.PriKeyCalculate(Service.PIN, 1, Arrays.copyOf(out, 128), out, len, 0, 1));
        assertEquals("rsa", new String(out, 0, len[0]));

        XDJA_RSA_PUBKEY pub = new XDJA_RSA_PUBKEY();
        assertEquals(0, tf.GenRSAKeyPair(1024, new byte[] {0, 0x60}, new byte[] {0, 0x61}, pub, new XDJA_RSA_PRIKEY()));
        byte[] block = new byte[128];
        // A 128-byte big-endian integer of value 2, below any 1024-bit modulus, so the public then
        // private operation must give it back unchanged.
        block[127] = 2;
        assertEquals(0, tf.RSAPubKeyCalc(new byte[2], pub, block, 128, out, len));
        assertEquals(0, tf.RSAPriKeyCalc(new byte[] {0, 0x61}, Arrays.copyOf(out, 128), 128, out, len));
        assertArrayEquals(block, Arrays.copyOf(out, 128));
    }

    @Test
    public void sm2() {
        byte[] pubFid = {0, 0x2A};
        byte[] priFid = {0, 0x2B};
        XDJA_SM2_PUBKEY pub = new XDJA_SM2_PUBKEY();
        assertEquals(0, tf.GenSM2KeyPair(pubFid, priFid, pub, new XDJA_SM2_PRIKEY()));
        XDJA_SM2_PUBKEY read = new XDJA_SM2_PUBKEY();
        assertEquals(0, tf.ReadSm2PubKey(pubFid, read));
        assertArrayEquals(pub.x, read.x);
        assertEquals(0, tf.GetSM2Id(out, len));
        // The SM2 id comes back as 16 bytes.
        assertEquals(16, len[0]);
        XDJA_SM2_PARAM param = new XDJA_SM2_PARAM();
        assertEquals(0, tf.GetSM2Param(param));
        assertEquals((byte) 0xFF, param.p[31]);

        byte[] data = "bundle".getBytes();
        assertEquals(0, tf.SM2EncryptGM(new byte[2], pub, data, data.length, out, len));
        // Decryption takes exactly len[0] bytes of the ciphertext and writes the plain text back
        // over the same out buffer.
        assertEquals(0, tf.SM2DecryptGM(priFid, Arrays.copyOf(out, len[0]), len[0], out, len));
        assertEquals("bundle", new String(out, 0, len[0]));
        assertEquals(0, tf.SM2Encrypt(1, Service.PIN, 0, 1, data, data.length, out, len));
        assertEquals(0, tf.SM2Decrypt(1, Service.PIN, 0, 1, Arrays.copyOf(out, len[0]), len[0], out, len));
        assertEquals("bundle", new String(out, 0, len[0]));
        assertEquals(0, tf.SM2Sign(pubFid, priFid, 0, data, data.length, out, len));
        // Only the first 64 bytes of out are passed to verify, which is the signature length this
        // call takes.
        assertEquals(0, tf.SM2SignVerify(new byte[2], 0, pub, data, data.length, Arrays.copyOf(out, 64)));
    }

    @Test
    public void sm3() {
        byte[] hash = new byte[32];
        assertEquals(0, tf.SM3("abc".getBytes(), 3, hash));
        // Only the first and the last of the 32 digest bytes of "abc" are checked.
        assertEquals((byte) 0x66, hash[0]);
        assertEquals((byte) 0xe0, hash[31]);
        // The 32-byte digest does not fit a 16-byte buffer, so the call returns -10009.
        assertEquals(-10009, tf.SM3("abc".getBytes(), 3, new byte[16]));
    }

    @Test
    public void symmetric() {
        byte[] key = new byte[16];
        byte[] data = new byte[16];
        byte[] iv = new byte[16];
        byte[] back = new byte[16];
        assertEquals(0, tf.SM4KEY(key, data, 16, 0x11, out, iv));
        // With one 16-byte block in mode 0x11 the returned iv equals that single cipher block.
        assertArrayEquals(Arrays.copyOf(out, 16), iv);
        assertEquals(0, tf.SM1KEY(key, data, 16, 1, out, null));
        // Mode 0 undoes mode 1 with the same key, and neither is given an iv.
        assertEquals(0, tf.SM1KEY(key, Arrays.copyOf(out, 16), 16, 0, back, null));
        assertArrayEquals(data, back);
        iv = new byte[16];
        assertEquals(0, tf.AESKEY(key, 16, data, 16, 0x11, out, iv));
        assertArrayEquals(Arrays.copyOf(out, 16), iv);
        assertEquals(0, tf.SM1(Service.PIN, 1, data, 1, out, (byte) 7, null));
        // encryptData and decryptData with the same key and mode 0 round-trip "plain".
        assertArrayEquals("plain".getBytes(), tf.decryptData(tf.encryptData("plain".getBytes(), key, 0), key, 0));
    }

    @Test
    public void randomAndDerivedKeys() {
        assertEquals(0, tf.GenRandom(8, out));
        byte[] factor = new byte[16];
        assertEquals(0, tf.genFactor(factor));
        assertEquals(0, tf.calculateKey(Service.PIN, 1, factor, new byte[16]));
        assertEquals(0, tf.genBusinessKey(Service.PIN, 1).getErrorCode());
    }

    @Test
    public void activation() {
        assertEquals(0, tf.ActivateCard("code".getBytes(), 4));
        assertEquals(0, tf.GetActivateState());
        // The expected code is a field, so a subclass can state what its object returns here once
        // the card is already activated.
        assertEquals(activatedByUrl, tf.ActivateCardByURL("https://127.0.0.1:8443/a"));
    }

    @Test
    public void device() {
        byte[] challenge = {0x00, (byte) 0x84, 0x00, 0x00, 0x04};
        // The APDU asks for 4 bytes, so the reply is 6 long, the 4 bytes then the status word
        // whose first byte sits at out[4].
        assertEquals(0, tf.Transmit(challenge, 5, out, len));
        assertEquals(6, len[0]);
        assertEquals((byte) 0x90, out[4]);
        assertEquals(0, tf.makeTFCosCmd(challenge));
        assertEquals(0, tf.LockDev());
        assertEquals(0, tf.UnlockDev());
    }
}
