// Stand-in for the Mobvista ad SDK (outside ad service, not rebuilt): makes the wall fragment. The stand-in's wall is a
// plain fragment that shows its unit id; the real one lists the network's offers.
package com.mobvista.msdk.appwall.factory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mobvista.msdk.base.fragment.BaseFragment;

import java.util.Map;

public class WallFragmentFactory {

    /** params holds "type", "msg" and "unit_id". */
    public static BaseFragment createFragment(Map<String, Object> params) {
        WallFragment wall = new WallFragment();
        wall.unitId = (String) params.get("unit_id");
        return wall;
    }

    public static class WallFragment extends BaseFragment {
        public String unitId;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            TextView view = new TextView(getActivity());
            view.setText(unitId);
            return view;
        }
    }
}
