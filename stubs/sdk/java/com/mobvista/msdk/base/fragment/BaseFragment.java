// Stand-in for the Mobvista ad SDK (outside ad service, not rebuilt): the base of the SDK's fragments.
package com.mobvista.msdk.base.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    /** True when the fragment consumed the key event; the plain wall lets the activity have it. */
    public boolean interceptsKeyEvents() {
        return false;
    }
}
