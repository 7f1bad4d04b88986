package com.ralvalor.safekeyjar.example;

import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.safekeyjar.XDJASafeTF;
import com.ralvalor.safekeyservice.SafeKeyProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: an app that starts the library, reads the card's version and id,
 * verifies a PIN and stores a text in a card file. Robolectric is its Android host, and the
 * stand-in service from stubs/ is registered as the service app's provider.
 *
 * Usage: Example PIN TEXT
 */
public class Example {
    public static void main(String[] args) {
        // JUnitCore runs App with no way to hand it parameters, so the arguments go through system
        // properties; the defaults are PIN 111111 and a sample text.
        System.setProperty("example.pin", args.length > 0 ? args[0] : "111111");
        System.setProperty("example.text", args.length > 1 ? args[1] : "hello card");
        Result result = JUnitCore.runClasses(App.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with 1 when the run fails, after printing each failure's trace.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The app, run inside Robolectric. */
    @RunWith(RobolectricTestRunner.class)
    public static class App {
        @Test
        public void run() {
            String pin = System.getProperty("example.pin");
            byte[] text = System.getProperty("example.text").getBytes();
            // The provider must be registered before init, or init answers -10001.
            Robolectric.setupContentProvider(SafeKeyProvider.class, SafeKeyProvider.AUTHORITY);

            XDJASafeTF tf = XDJASafeTF.getInstance();
            System.out.println("init -> " + tf.init(RuntimeEnvironment.getApplication()));
            System.out.println("getVersion -> " + tf.getVersion());
            System.out.println("getSafeCardID -> " + tf.getSafeCardID().getResult());
            int ret = tf.safeCardVerify(pin, 1);
            System.out.println("safeCardVerify(" + pin + ") -> " + ret + " " + tf.getErrorInfo(ret));

            XDJA_FILE file = new XDJA_FILE();
            file.fid = new byte[] {0x0B, 0x01};
            // The file is exactly as long as the text, so the write and the read both cover all of
            // it from offset 0.
            file.length = text.length;
            file.readmask = 1;
            file.writemask = 1;
            // The PIN forms verify the PIN when the card asks for it, so the file calls need no
            // separate verify first.
            ret = tf.createFile(pin, 1, file);
            System.out.println("createFile(0B01, " + text.length + " bytes) -> " + ret + " " + tf.getErrorInfo(ret));
            ret = tf.writeFile(pin, 1, file.fid, 0, text.length, text);
            System.out.println("writeFile -> " + ret + " " + tf.getErrorInfo(ret));
            byte[] read = new byte[text.length];
            ret = tf.readFile(pin, 1, file.fid, 0, text.length, read);
            System.out.println("readFile -> " + ret + " " + tf.getErrorInfo(ret) + (ret == 0 ? " \"" + new String(read) + "\"" : ""));
        }
    }
}
