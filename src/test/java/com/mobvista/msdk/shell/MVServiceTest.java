/*
 * Starts the plugin shell service once, then calls onStartCommand again directly to read the start
 * mode it returns, and finally destroys the service.
 */
package com.mobvista.msdk.shell;

import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The plugin shell service. */
@RunWith(RobolectricTestRunner.class)
public class MVServiceTest {

    /** Service's own default is START_STICKY; the plugin's START_NOT_STICKY must come through. */
    @Test
    public void startModeComesFromThePlugin() {
        ServiceController<MVService> controller = Robolectric.buildService(MVService.class).create().startCommand(0, 1);
        // The controller's start comes first, so the direct second call is made on a service that
        // is already created and started.
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(new Intent(), 0, 2));
        controller.destroy();
    }
}
