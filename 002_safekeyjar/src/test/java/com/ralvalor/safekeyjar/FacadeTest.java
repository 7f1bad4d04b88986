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
        // Before init, the container-form SM2 calls answer -10001 like every other call.
        assertEquals(-10001, XDJASafeTF.getInstance().SM2Sign(1, Service.PIN, 0, 1, 0, new byte[3], 3, new byte[64], new int[1]));
        XDJASafeTF tf = Service.start();
        // Role 17 does not exist on this card, so the probe moves on: the card is not activated
        // yet (state 1), and the random draw answers.
        assertEquals(-6, tf.GetPinTryCount(17));
        assertEquals(1, tf.GetActivateState());
        assertEquals(0, tf.detectSafeCard());

        // An ftp URL answers -10013; the http URL activates the card.
        assertEquals(-10013, tf.ActivateCardByURL("ftp://card"));
        // Activation by URL moves the state from 1 to 0.
        assertEquals(0, tf.ActivateCardByURL("http://127.0.0.1:80/activate"));
        // Activated (state 0): the probe stops there.
        assertEquals(0, tf.GetActivateState());
        assertEquals(0, tf.detectSafeCard());
        assertEquals(0, tf.CloseDev());
    }
}
