package com.ralvalor.safekeyjar;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import com.ralvalor.safekeyservice.SafeKeyProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicePackageRouteTest {
    @Test
    public void insideTheServicePackageTheBinderRouteIsTakenWithoutProbing() {
        Service.register();
        // With the flag off, any use of a binder fails, which shows that the probe was skipped.
        SafeKeyProvider.binderEnabled = false;
        // A context that claims the service's package and is its own application context, so init
        // sees itself running inside the service.
        Context service = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.ralvalor.safekeyservice";
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        // The binder route is taken without asking the provider, so it finds no binder: inside the
        // service the device is closed through it, and the service reads as dead (-10017).
        assertEquals(0, XDJASafeTF.getInstance().init(service));
        assertEquals(-10017, XDJASafeTF.getInstance().CloseDev());
        assertEquals(-10017, XDJASafeTF.getInstance().GetActivateState());
    }
}
