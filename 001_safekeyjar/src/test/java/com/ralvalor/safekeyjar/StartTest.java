/*
 * Checks start-up: init takes the binder the registered provider hands out and the card is then
 * found. It also checks the codes init answers without a context (-10000) and without a registered
 * service (-10001); after a failed init, every call keeps answering -10001.
 */
package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void initTakesTheBinderTheServiceHandsOut() {
        XDJASafeTF tf = Service.start();
        assertEquals("1.0.7341", XDJASafeTF.getJarVersion());
        assertEquals(0, tf.detectSafeCard());
        assertEquals(0, tf.CloseDev());
        // Frees what init acquired; the test ends after it.
        tf.freeResource();
    }

    @Test
    public void initAnswersMinus10000WithoutContextAndMinus10001WithoutService() {
        XDJASafeTF tf = XDJASafeTF.getInstance();
        assertEquals(-10000, tf.init(null));
        // No provider is registered in this test, so init finds no service.
        assertEquals(-10001, tf.init(RuntimeEnvironment.getApplication()));
        assertEquals(-10001, tf.detectSafeCard());
        assertEquals(-10001, tf.SM2Sign(1, Service.PIN, 0, 1, 0, new byte[3], 3, new byte[64], new int[1]));
        // getVersion reports the missing service as null, not as a code.
        assertEquals(null, tf.getVersion());
    }
}
