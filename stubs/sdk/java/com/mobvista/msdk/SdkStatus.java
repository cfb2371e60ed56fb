// Stand-in for the Mobvista ad SDK (outside ad service, not rebuilt): the SDK's states.
package com.mobvista.msdk;

public class SdkStatus {
    public enum State { NOT_INITIALIZED, COMPLETED }
}
