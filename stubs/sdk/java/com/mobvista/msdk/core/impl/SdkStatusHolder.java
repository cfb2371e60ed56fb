// Stand-in for the Mobvista ad SDK (outside ad service, not rebuilt): whether the SDK has been initialised.
package com.mobvista.msdk.core.impl;

import android.app.Application;

import com.mobvista.msdk.SdkStatus;

public class SdkStatusHolder {
    private SdkStatus.State status = SdkStatus.State.NOT_INITIALIZED;

    public SdkStatus.State getStatus() {
        return status;
    }

    public void init(Application application) {
        status = SdkStatus.State.COMPLETED;
    }
}
