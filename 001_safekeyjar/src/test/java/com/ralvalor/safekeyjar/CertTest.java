/*
 * Writes a certificate to the card, reads it back through each accessor, and lists containers from
 * the table in file 00 03. The certificate is written at convertToFid(0, 2), and the accessors
 * that take (0, 1) read that same file. The second test checks how a container id turns into
 * certificate and key ids.
 */
package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.ralvalor.safekeyjar.util.Arithmetic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertTest {
    @Test
    public void certificatesAreWrittenAndReadBack() throws Exception {
        XDJASafeTF tf = Service.start();
        byte[] cert = CardCallGroups.certificate("/cert.pem");
        byte[] encFid = Arithmetic.convertToFid(0, 2);
        assertEquals(0, tf.safeCardVerify(Service.PIN, 1));
        assertEquals(0, tf.WriteCert(encFid, cert, cert.length));

        byte[] buf = new byte[2048];
        int[] len = new int[1];
        assertEquals(0, tf.ReadCert(encFid, buf, len));
        assertEquals(cert.length, len[0]);
        // The text uses Base64.DEFAULT, so it is broken into lines; a NO_WRAP encoding would not
        // match.
        assertEquals(Base64.encodeToString(cert, Base64.DEFAULT), tf.getSafeCardCertification(0, 1).getResult());
        assertArrayEquals(cert, tf.getSafeCardBinaryCertification(0, 1).getResult());
        assertArrayEquals(cert, tf.getSafeCardBinaryCertification(encFid).getResult());
        assertEquals("SafeKey Test Org", tf.getCertOrg(encFid).getResult());
        assertEquals("1a2b3c4d", tf.getSafeCardSn(0, 1).getResult());
        // The two slots with no certificate give different codes: the serial of (0, 2) fails with
        // -20, and the certificate of (0, 3) with -10005.
        assertEquals(-20, tf.getSafeCardSn(0, 2).getErrorCode());
        assertEquals(-10005, tf.getSafeCardCertification(0, 3).getErrorCode());
    }

    @Test
    public void containerTableListsEachContainerOfAType() {
        XDJASafeTF tf = Service.start();
        assertEquals(0, tf.safeCardVerify(Service.PIN, 1));
        // Two 5-byte records: container 00 27 with both certificates (flags 0x09), 00 2E with a signature one.
        byte[] table = {0x00, 0x27, 0, 0, 0x09, 0x00, 0x2E, 0, 0, 0x01, (byte) 0xFF, (byte) 0xFF, 0, 0, 0x09};
        assertEquals(0, tf.WriteFile(new byte[] {0x00, 0x03}, 0, table.length, table));

        int[] count = new int[1];
        byte[] ids = new byte[20];
        // Type 0 selects records with flag bit 0x01, which both have, so both ids come back in
        // table order.
        assertEquals(0, tf.getCertInfo((byte) 0, count, ids));
        assertEquals(2, count[0]);
        assertArrayEquals(new byte[] {0x00, 0x27, 0x00, 0x2E}, java.util.Arrays.copyOf(ids, 4));
        // Type 1 selects flag bit 0x08, which only 00 27 has.
        assertEquals(0, tf.getCertInfo((byte) 1, count, ids));
        assertEquals(1, count[0]);

        byte[] id = new byte[2];
        byte[] container = {0x00, 0x27};
        tf.getCertId((byte) 0, container, id);
        // The ids are derived from the container: 0x27 + 1 is 0x28 for the type-0 certificate, and
        // below, 0x27 + 5 is 0x2C for the type-1 public key and 0x27 + 6 is 0x2D for its private
        // key.
        assertArrayEquals(new byte[] {0x00, 0x28}, id);
        tf.getPubKeyId((byte) 1, container, id);
        assertArrayEquals(new byte[] {0x00, 0x2C}, id);
        tf.getPriKeyId((byte) 1, container, id);
        assertArrayEquals(new byte[] {0x00, 0x2D}, id);
    }
}
