// Stand-in for the Mobvista ad SDK (outside ad service, not rebuilt): gives the SDK's entry point.
package com.mobvista.msdk.out;

import com.mobvista.msdk.b_2;

public class e {
    private static final b_2 SDK = new b_2();

    public static b_2 a() {
        return SDK;
    }
}
