// Stand-in for the Mobvista ad SDK (outside ad service, not rebuilt): gives the SDK's one status holder.
package com.mobvista.msdk.out;

import com.mobvista.msdk.core.impl.SdkStatusHolder;

public class MvSdk {
    private static final SdkStatusHolder STATUS = new SdkStatusHolder();

    public static SdkStatusHolder getStatusHolder() {
        return STATUS;
    }
}
