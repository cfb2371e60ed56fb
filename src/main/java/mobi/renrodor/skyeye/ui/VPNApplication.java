/*
 * Application subclass that starts several ad SDKs at process start, installs MultiDex, and offers
 * static helpers for the region picker. getRegions builds a fixed three-entry list and checks the
 * entry whose index is stored in preferences. switchRegion moves that stored index one step with
 * wrap-around, so the persisted index, not any list object, is the state the two share.
 */
package mobi.renrodor.skyeye.ui;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.duapps.ad.base.DuAdNetwork;
import com.jalrevo.util.AdUtils;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.dorlelor.adsdk.SdkInitializer;

import java.util.ArrayList;
import java.util.List;

import mobi.renrodor.skyeye.R;
import mobi.renrodor.skyeye.ui.region.PrefsHelper;
import mobi.renrodor.skyeye.ui.region.RegionItem;

public class VPNApplication extends Application {

    @Override
    public void onCreate() {
            // The calls in this try run in order and any Throwable is swallowed, so a failure in
            // one call skips every call after it; if DuAdNetwork.init throws, for example, no ads
            // are preloaded.
            try {
                // Loads and initialises the AsyncTask class on this thread before any SDK code
                // runs.
                Class.forName("android.os.AsyncTask");
                MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
                sdk.init(sdk.getMVConfigurationMap("YOUR_MOBVISTA_APP_ID", "YOUR_MOBVISTA_APP_KEY"), this);
                DuAdNetwork.init(this, AdUtils.readDuJsonAsset(this));
                AdUtils.preloadMobvistaImageAd("YOUR_AD_UNIT_ID_1");
                AdUtils.preloadMobvistaImageAd("YOUR_AD_UNIT_ID_2");
                AdUtils.preloadMobvistaImageAd("YOUR_AD_UNIT_ID_3");
                AdUtils.preloadMobvistaAd("YOUR_AD_UNIT_ID_4");
                SdkInitializer.init(this, "YOUR_PINGSTART_APP_ID");
            } catch (Throwable e) {
                // ad SDK initialisation failures are ignored
            }

        super.onCreate();
    }

    public static List<RegionItem> getRegions(Context context) {
        List<RegionItem> regions = new ArrayList<RegionItem>();
        regions.add(new RegionItem(R.drawable.ic_united_states, R.drawable.united_states_selected, context.getString(R.string.state_name_united_states), false));
        regions.add(new RegionItem(R.drawable.ic_japan, R.drawable.japan_selected, context.getString(R.string.state_name_japan), false));
        regions.add(new RegionItem(R.drawable.ic_china, R.drawable.china_selected, context.getString(R.string.state_name_hk), false));

        // A stored index outside 0..2 leaves every region unchecked; with nothing stored, index 0,
        // the United States entry, is checked.
        int previousCheckedState = PrefsHelper.readInt(context, "pref_key_checked_state_position", 0);
        for (int i = 0; i < regions.size(); i++) {
            RegionItem item = regions.get(i);
            if (i == previousCheckedState) {
                item.setChecked(true);
            } else {
                item.setChecked(false);
            }
        }

        return regions;
    }

    public static int switchRegion(Context context, boolean next) {
        List<RegionItem> regions = getRegions(context);
        // Stays 0, and nothing is written, when no region is checked because the stored index was
        // out of range.
        int checkIndex = 0;
        for (int i = 0; i < regions.size(); i++) {
            RegionItem item = regions.get(i);
            if (item.isChecked()) {
                item.setChecked(false);
                
                // Wraps around: with three regions, next from index 2 gives 0 and previous from 0
                // gives 2.
                if (next) {
                   checkIndex = i + 1 < regions.size() ? i + 1 : 0;
                } else {
                    checkIndex = i - 1 >= 0 ? i - 1 : regions.size() - 1;
                }
                regions.get(checkIndex).setChecked(true);
                PrefsHelper.writeInt(context, "pref_key_checked_state_position", checkIndex);
                break;
            }
        }
        return checkIndex;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after the base context is attached and before onCreate, so classes in secondary dex
        // files can be loaded by the time the ad SDKs start.
        MultiDex.install(this);
    }
}
