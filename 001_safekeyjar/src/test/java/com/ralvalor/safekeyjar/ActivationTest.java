package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    @Test
    public void cardIsActivatedByCodeOrUrl() {
        XDJASafeTF tf = Service.start();
        // The state is 1 before activation and 0 once the card is activated.
        assertEquals(1, tf.GetActivateState());
        assertEquals(0, tf.ActivateCardByURL("http://127.0.0.1:8080/activate"));
        assertEquals(0, tf.GetActivateState());
        // A path with no port: the host still ends at the path.
        assertEquals(0, tf.ActivateCardByURL("http://127.0.0.1/activate"));
        // Activating by code after the URL activation still answers 0.
        assertEquals(0, tf.ActivateCard("code".getBytes(), 4));
    }

    @Test
    public void activationByUrlMapsTheServiceCodes() {
        XDJASafeTF tf = Service.start();
        // No http scheme: the library hands on a bare address, the service answers 8, a URL fault.
        assertEquals(-10013, tf.ActivateCardByURL("ftp://card"));
    }
}
