/*
 * Exercises PIN verify, change and reload through both the string and the byte-array forms, and
 * the retry counter that wrong PINs run down. The first test also reads the operation log file
 * from the external cache directory to check that results are logged and PINs are not.
 */
package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvalor.safekeyjar.util.WriteLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PinTest {
    @Test
    public void pinIsVerifiedChangedAndReloaded() throws Exception {
        XDJASafeTF tf = Service.start();
        assertEquals(0, tf.safeCardVerify(Service.PIN, 1));
        // After a correct verify, the counter stands at its full 6.
        assertEquals(6, tf.GetPinTryCount(1));
        assertEquals(0, tf.changeSafeCardPin(Service.PIN, "654321", 1));
        // The old PIN now fails, and one try is used: 5 left.
        assertEquals(5, tf.safeCardVerify(Service.PIN, 1));
        assertEquals(0, tf.VerifyPIN(1, "654321".getBytes(), 6));
        assertEquals(0, tf.ChangePIN(1, "654321".getBytes(), 6, Service.PIN.getBytes(), 6));
        // The reload takes an eight-byte unlock code, then the new PIN with its length, and sets
        // role 1's PIN to "222222".
        assertEquals(0, tf.ReloadPIN(1, "12345678".getBytes(), 8, "222222".getBytes(), 6));
        assertEquals(0, tf.safeCardVerify("222222", 1));

        // The facade logs each PIN call to the operation log, written by WriteLog's own thread.
        File log = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), WriteLog.logFileName);
        String text = "";
        // The log is written on another thread, so the loop polls up to 50 times at 100 ms, about
        // 5 s, until a successful result shows up.
        for (int i = 0; i < 50 && !text.contains("ret : 0"); i++) {
            Thread.sleep(100);
            text = log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
        }
        assertTrue(text, text.contains("ret : 5\n"));
        assertTrue(text, text.contains("ret : 0\n"));
        assertTrue("PINs stay out of the log", !text.contains(Service.PIN));
    }

    @Test
    public void wrongPinsCountDownToALock() {
        XDJASafeTF tf = Service.start();
        // Each wrong PIN counts down from 5 to 1.
        for (int left = 5; left >= 1; left--) {
            assertEquals(left, tf.safeCardVerify("000000", 2));
        }
        // A sixth wrong PIN answers -10, and afterwards even the right PIN gets -16 with 0 tries
        // left.
        assertEquals(-10, tf.safeCardVerify("000000", 2));
        assertEquals(-16, tf.safeCardVerify(Service.PIN, 2));
        assertEquals(0, tf.GetPinTryCount(2));
        // A wrong unlock code is refused with -10, and only the right one restores the PIN and the
        // tries.
        assertEquals(-10, tf.ReloadPIN(2, "00000000".getBytes(), 8, Service.PIN.getBytes(), 6));
        assertEquals(0, tf.ReloadPIN(2, "12345678".getBytes(), 8, Service.PIN.getBytes(), 6));
        assertEquals(0, tf.safeCardVerify(Service.PIN, 2));
    }
}
