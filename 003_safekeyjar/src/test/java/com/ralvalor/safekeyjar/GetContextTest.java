/*
 * Starts ProviderSafeKey with a null context and checks that it still reaches the card, through
 * the process's own application.
 */
package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetContextTest {
    @Test
    public void withoutAContextTheProcesssApplicationIsUsed() throws Exception {
        Service.register();
        // The start returns only after the background open has stored the card type, so the card
        // is open by the next line.
        ProviderSafeKey key = BackgroundStart.start(null);
        assertEquals(0, key.detectSafeCard());
        assertEquals("SimCOS 1.0", key.getVersion());
    }
}
