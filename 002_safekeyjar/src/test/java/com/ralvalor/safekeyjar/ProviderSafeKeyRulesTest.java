package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralvalor.SafeKey.XDJA_FILE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProviderSafeKeyRulesTest {
    private ProviderSafeKey key;

    @Before
    public void start() {
        Service.register();
        key = ProviderSafeKey.makeSafeKey(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pinCallsVerifyThePinWhenTheCardAsksForIt() {
        assertEquals(5, key.safeCardVerify("000000", 1));
        XDJA_FILE file = Service.file(0x0D01, 4, 1, 1);
        assertEquals(-15, key.CreateFile(file));
        assertEquals(4, key.createFile("000000", 1, file));
        assertEquals(0, key.createFile(Service.PIN, 1, file));
        assertEquals(5, key.safeCardVerify("000000", 1));
        byte[] read = new byte[4];
        assertEquals(-15, key.ReadFile(file.fid, 0, 4, read));
        assertEquals(0, key.readFile(Service.PIN, 1, file.fid, 0, 4, read));
    }

    @Test
    public void aLostHandleIsReopenedAndTheCallRetried() {
        assertEquals(0, key.CloseDev());
        assertEquals(0, key.safeCardVerify(Service.PIN, 1));
        // The handle the retry opened is live: closing it succeeds again.
        assertEquals(0, key.CloseDev());
        assertEquals(-1, key.CloseDev());
    }

    @Test
    public void certInfoListsEveryEncryptionContainer() {
        assertEquals(0, key.safeCardVerify(Service.PIN, 1));
        byte[] table = {0x00, 0x27, 0, 0, 0x08, 0x00, 0x2E, 0, 0, 0x09, 0x00, 0x35, 0, 0, 0x01};
        assertEquals(0, key.WriteFile(new byte[] {0x00, 0x03}, 0, table.length, table));
        int[] count = new int[1];
        byte[] ids = new byte[20];
        assertEquals(0, key.getCertInfo((byte) 1, count, ids));
        assertEquals(2, count[0]);
        assertArrayEquals(new byte[] {0x00, 0x27, 0x00, 0x2E}, Arrays.copyOf(ids, 4));
        assertEquals(0, key.getCertInfo((byte) 0, count, ids));
        assertArrayEquals(new byte[] {0x00, 0x2E, 0x00, 0x35}, Arrays.copyOf(ids, 4));
    }
}
