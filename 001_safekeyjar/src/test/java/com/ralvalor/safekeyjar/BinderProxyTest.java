/*
 * Gets the card binder as a caller would, through a content-resolver call on SafeKeyUseProvider's
 * URI, wraps it in the AIDL proxy and drives one device handle through open, device info, PIN,
 * file and SM4 calls. Out arguments such as the one-element handle array and the XDJA_DEVINFO are
 * filled in place from the reply. Inout buffers carry data both ways, so each assertion after a
 * call checks what came back across the Parcel.
 */
package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;


import com.ralvalor.SafeKey.IJniApiBinder;
import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.safekeyservice.SafeKeyProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Calls cross Parcels through the generated proxy, so the AIDL directions and the Parcelables count. */
@RunWith(RobolectricTestRunner.class)
public class BinderProxyTest {
    @Test
    public void proxyCarriesInOutAndInoutArgumentsThroughParcels() throws Exception {
        // Registering the provider under its authority is what lets the resolver call below find
        // it and answer with a Bundle.
        Robolectric.setupContentProvider(SafeKeyProvider.class, SafeKeyProvider.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        Bundle reply = context.getContentResolver().call(SafeKeyUseProvider.mUri, "GetSafeKeyBinder", null, null);
        IBinder binder = reply.getBinder("Binder");
        IJniApiBinder card = IJniApiBinder.Stub.asInterface(binder);
        // If asInterface handed back the Stub itself, calls would run in-process and the Parcel
        // directions would go untested.
        assertFalse(card instanceof IJniApiBinder.Stub);

        long[] handle = new long[1];
        assertEquals(0, card.OpenDev(0, handle));
        assertNotEquals(0, handle[0]);

        XDJA_DEVINFO info = new XDJA_DEVINFO();
        assertEquals(0, card.GetDevInfo(handle[0], info));
        assertEquals(512, info.cardtype);
        assertEquals(32, new String(info.cardid, "US-ASCII").trim().length());

        assertEquals(0, card.VerifyPIN(handle[0], 1, "111111".getBytes(), 6));
        XDJA_FILE file = new XDJA_FILE();
        file.fid = new byte[] {0x00, 0x10};
        file.length = 8;
        // The file's three masks are left at 0, which XDJA_FILE takes as no PIN role needed for
        // reading, writing or deleting it.
        assertEquals(0, card.CreateFile(handle[0], file));
        assertEquals(0, card.WriteFile(handle[0], file.fid, 2, 3, new byte[] {7, 8, 9}));
        byte[] read = new byte[4];
        assertEquals(0, card.ReadFile(handle[0], file.fid, 1, 4, read));
        // The read starts at offset 1, which was never written, so it yields 0 and then the 7, 8,
        // 9 written at offsets 2 to 4.
        assertArrayEquals(new byte[] {0, 7, 8, 9}, read);

        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        byte[] cipher = new byte[32];
        assertEquals(0, card.SM4KEY(handle[0], key, new byte[32], 32, 0x11, cipher, iv));
        // With mode 0x11 the iv array comes back holding the last cipher block, bytes 16 to 31 of
        // the 32-byte output.
        assertArrayEquals(java.util.Arrays.copyOfRange(cipher, 16, 32), iv);
    }
}
