package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 002's own XDJASafeTF: its probe for the card, its URL codes and CloseDev. */
@RunWith(RobolectricTestRunner.class)
public class FacadeTest {
    @Test
    public void detectSafeCardFallsBackToActivationStateAndRandom() {
        XDJASafeTF tf = Service.start();
        // Role 17 does not exist on this card, so the probe moves on: the card is not activated
        // yet (state 1), and the random draw answers.
        assertEquals(-6, tf.GetPinTryCount(17));
        assertEquals(1, tf.GetActivateState());
        assertEquals(0, tf.detectSafeCard());

        assertEquals(-10013, tf.ActivateCardByURL("ftp://card"));
        assertEquals(0, tf.ActivateCardByURL("http://127.0.0.1:80/activate"));
        // Activated (state 0): the probe stops there.
        assertEquals(0, tf.GetActivateState());
        assertEquals(0, tf.detectSafeCard());
        assertEquals(0, tf.CloseDev());
    }
}
