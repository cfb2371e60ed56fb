package mobi.renrodor.skyeye.ui;

import android.support.v4.app.Fragment;

/**
 * Base type for the screens MainActivity can host in currentFragment.
 */
public abstract class FragmentAbstract extends Fragment {
}
