/*
 * Walks a card file through create, select, write, read and delete. The capitalised calls run
 * without a PIN and answer -15 when one is needed, while the lower-case calls take a PIN and role
 * and verify that PIN first, so a wrong one surfaces as the retry count.
 */
package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralvalor.SafeKey.XDJA_FILE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileTest {
    @Test
    public void filesAreCreatedWrittenReadAndDeleted() {
        XDJASafeTF tf = Service.start();
        XDJA_FILE file = Service.file(0x0A01, 16, 1, 1);

        // The card asks for a PIN (-15); the lower-case call verifies the one it is given and retries.
        assertEquals(-15, tf.CreateFile(file));
        // The wrong PIN leaves 5 tries, and that count is what createFile returns.
        assertEquals(5, tf.createFile("000000", 1, file));
        assertEquals(0, tf.createFile(Service.PIN, 1, file));
        assertEquals(0, tf.SelectFile(file.fid));
        assertEquals(0, tf.selectApp(new byte[] {0x3F, 0x00}));

        byte[] text = "card".getBytes();
        assertEquals(0, tf.writeFile(Service.PIN, 1, file.fid, 4, text.length, text));
        byte[] read = new byte[6];
        // The read starts one byte before the write: offset 3 holds 0, offsets 4 to 7 hold "card",
        // and offset 8 was never written, so it also reads 0.
        assertEquals(0, tf.readFile(Service.PIN, 1, file.fid, 3, 6, read));
        assertArrayEquals(new byte[] {0, 'c', 'a', 'r', 'd', 0}, read);

        // A wrong PIN drops the verified state: the read needs the PIN again.
        assertEquals(5, tf.safeCardVerify("000000", 1));
        assertEquals(-15, tf.ReadFile(file.fid, 0, 4, read));
        assertEquals(0, tf.readFile(Service.PIN, 1, file.fid, 0, 4, read));
        // After the PIN verify inside readFile, the verified state holds, so the plain WriteFile
        // needs no PIN.
        assertEquals(0, tf.WriteFile(file.fid, 0, 2, new byte[] {1, 2}));

        assertEquals(0, tf.DeleteFile(file.fid));
        // Once deleted, the file is gone for select and read alike, and both answer -20.
        assertEquals(-20, tf.SelectFile(file.fid));
        assertEquals(-20, tf.ReadFile(file.fid, 0, 1, read));
    }
}
