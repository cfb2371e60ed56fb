package mobi.renrodor.skyeye.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalrevo.dialog.ExitDialog;
import com.jalrevo.dialog.FullDialog;
import com.jalrevo.util.AdUtils;
import mobi.renrodor.skyeye.R;
import mobi.renrodor.skyeye.core.LocalVpnService;
import mobi.renrodor.skyeye.data.base.AppInitializer;
import mobi.renrodor.skyeye.dialog.DisconnectDialog;
import mobi.renrodor.skyeye.ui.notification.TrafficNotifier;
import mobi.renrodor.skyeye.ui.region.PrefsHelper;
import mobi.renrodor.skyeye.ui.region.RegionItem;
import mobi.renrodor.skyeye.util.AppUtils;

public class MainActivity extends AppCompatActivity implements LocalVpnService.VpnListener, TrafficNotifier.TrafficListener {

    static {
        // Runs once when the class loads, so the native getOriginUrl is bound before any instance
        // can call it.
        System.loadLibrary("native-lib");
    }

    private static final String TAG = MainActivity.class.getSimpleName();

    public FragmentAbstract currentFragment = null;

    protected Toolbar toolbar;
    DrawerLayout drawerLayout;
    /**
     * Decides what onToggle does on a tap and which branch refreshStateView draws; set by taps and
     * by the service callbacks below.
     */
    ConnectionState connectionState;
    TrafficNotifier trafficMonitor;
    ImageView stateIcon;
    ImageView mapImage;
    /**
     * Point to the marker views of the checked region; they stay null until refreshServerSelection
     * runs, which onResume does before any state can be redrawn.
     */
    ImageView activePoint;
    ImageView activePointBg;
    ImageView leftTriangle;
    ImageView rightTriangle;
    Button connectButton;
    TextView stateNameText;
    TextView statusText;
    TextView uploadSpeedText;
    TextView downloadSpeedText;
    Animation pointAnimation;
    List<RegionItem> servers;
    /**
     * Index into servers read from the shared preference in refreshServerSelection;
     * buildShadowsocksUrl passes it to the native lookup.
     */
    int checkedServerPosition;
    private Map<Integer, View> views = new HashMap<>();
    private long connectStartTime = 0;
    private Switch vpnSwitch;
    private FullDialog localAd;
    private ExitDialog exitAd;
    private DisconnectDialog disconnectDialog;

    private FirebaseAnalytics analytics;
    private static String pendingUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        connectionState = ConnectionState.DISCONNECTED;
        trafficMonitor = new TrafficNotifier(this, this);

        analytics = FirebaseAnalytics.getInstance(this);

        // Assumed to hold at least three regions, because bindViews reads indices 0 to 2 directly.
        servers = VPNApplication.getRegions(this);

        bindViews();

        initAds();

        // Registers for the service's status, failure, finish and log callbacks; onDestroy removes
        // the listener.
        LocalVpnService.addListener(this);

    }

    private void bindViews() {

        // Each region gets a marker icon and a background marker from the layout, in list order 0,
        // 1, 2; refreshServerSelection later shows only the pair of the checked region.
        ImageView imgUsStatePoint = (ImageView) findViewById(R.id.imgUsStatePoint);
        ImageView imgUsStatePointBg = (ImageView) findViewById(R.id.imgUsStatePointBg);
        ImageView imgJapStatePoint = (ImageView) findViewById(R.id.imgJnStatePoint);
        ImageView imgJapStatePointBg = (ImageView) findViewById(R.id.imgJnStatePointBg);
        ImageView imgCnStatePoint = (ImageView) findViewById(R.id.imgCnStatePoint);
        ImageView imgCnStatePointBg = (ImageView) findViewById(R.id.imgCnStatePointBg);

        servers.get(0).setIcon(imgUsStatePoint);
        servers.get(0).setSelectedIcon(imgUsStatePointBg);

        servers.get(1).setIcon(imgJapStatePoint);
        servers.get(1).setSelectedIcon(imgJapStatePointBg);

        servers.get(2).setIcon(imgCnStatePoint);
        servers.get(2).setSelectedIcon(imgCnStatePointBg);

        connectButton = (Button) findViewById(R.id.connect);

        statusText = (TextView) findViewById(R.id.connectTimeOrStatusTextView);
        uploadSpeedText = (TextView) findViewById(R.id.uploadSpeed);
        downloadSpeedText = (TextView) findViewById(R.id.downloadSpeed);

        stateNameText = (TextView) findViewById(R.id.stateNameTextView);
        mapImage = (ImageView) findViewById(R.id.imgMap);

        leftTriangle = (ImageView) findViewById(R.id.triangle_left);
        rightTriangle = (ImageView) findViewById(R.id.triangle_right);

        leftTriangle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value switchRegion returns is only logged; refreshServerSelection then reads
                // the stored position back and redraws the markers.
                Log.e("index", "++++++++++++++++mTiangleLeft index:" + VPNApplication.switchRegion(MainActivity.this, false));
                refreshServerSelection();
            }
        });
        rightTriangle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("index", "++++++++++++++++mTiangleRight index:" + VPNApplication.switchRegion(MainActivity.this, true));
                refreshServerSelection();
            }
        });

        stateIcon = (ImageView) findViewById(R.id.state_icon);

        // Opens the region list; whatever is picked there is written to the preference and picked
        // up by onResume on return.
        stateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, NetworkActivity.class);
                startActivity(intent);
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true makes a tap while connected show the confirmation dialog instead of
                // disconnecting at once.
                onToggle(true);
            }
        });

        setupToolbar();
        setupDrawer();
    }

    public String buildShadowsocksUrl() {
        Log.d("", "$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ getOriginUrl():" + getOriginUrl(checkedServerPosition) + ",mCheckedServerPosition:" + checkedServerPosition);
        return "ss://" + Base64.encodeToString(getOriginUrl(checkedServerPosition).getBytes(), Base64.DEFAULT);
    }

    /**
     * Native Methods
     */
    public native String getOriginUrl(int position);


    @Override
    public void onToggle(boolean on) {

        if (connectionState == ConnectionState.DISCONNECTED || connectionState == ConnectionState.FAILED) {
            // Saved before the network check, so the stored URL tracks the current region even
            // when the connect attempt stops at the toast.
            saveCurrentUrl();
            if (!AppUtils.isNetworkAvailable(this)) {
                Toast.makeText(MainActivity.this, getString(R.string.no_internet),
                        Toast.LENGTH_SHORT).show();
            } else {
                connectionState = ConnectionState.CONNECTING;
                Intent intent;
                try {
                    // A null result means consent is already given and the service starts at once;
                    // otherwise the returned intent is launched and the answer comes back to
                    // onActivityResult under the same request code.
                    intent = LocalVpnService.prepare(this);
                } catch (Exception ignored) {
                    // If prepare throws, the state is rolled back to DISCONNECTED and redrawn so
                    // the next tap can try again.
                    connectionState = ConnectionState.DISCONNECTED;
                    refreshStateView();
                    stopVpnService();
                    return;
                }
                if (intent == null) {
                    startVpnService();
                } else {
                    startActivityForResult(intent, 1985);
                }
            }
        } else if (connectionState == ConnectionState.CONNECTED) {
            if (on) {
                // The dialog exists here because onStatusChanged creates it whenever it reports a
                // running service, which is also the only place CONNECTED is set.
                disconnectDialog.show();
            } else {
                connectionState = ConnectionState.DISCONNECTING;
                stopVpnService();
                setConnectingUi(false);
            }
        }

    }


    @Override
    public void onTimeLeft(final String timeLeft) {
        // Updates are dropped once the shared running flag is cleared, so a late tick cannot
        // overwrite the disconnect status text.
        if (LocalVpnService.isRunning) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusText.setText(timeLeft);
                }
            });
        }
    }

    @Override
    public void onTraffic(boolean showSpeed, final String download, final String upload) {
        if (showSpeed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadSpeedText.setVisibility(View.VISIBLE);
                    downloadSpeedText.setVisibility(View.VISIBLE);
                    uploadSpeedText.setText("▲ " + upload + "/s");
                    downloadSpeedText.setText("▼ " + download + "/s");
                }
            });
        } else {
            uploadSpeedText.setVisibility(View.INVISIBLE);
            downloadSpeedText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Redraws every view that depends on connectionState; posted with runOnUiThread so callers on
     * any thread can use it.
     */
    private void refreshStateView() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (connectionState) {
                    case CONNECTED:

                        stateIcon.setEnabled(false);

                        Drawable drawable = ContextCompat.getDrawable(MainActivity.this, R.drawable.green_point_10);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        stateNameText.setCompoundDrawables(drawable, null, null, null); //设置左图标
                        stateNameText.setCompoundDrawablePadding(AdUtils.dpToPx(4));

                        rightTriangle.setVisibility(View.INVISIBLE);
                        leftTriangle.setVisibility(View.INVISIBLE);

                        trafficMonitor.start();

                        statusText.setVisibility(View.VISIBLE);
                        statusText.setTextSize(25);

                        activePoint.setVisibility(View.VISIBLE);
                        activePointBg.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.orange_point_10));
                        // Pulses the marker of the checked region; the DISCONNECTED and FAILED
                        // branches clear this animation and hide the marker.
                        pointAnimation = AnimationUtils.loadAnimation(MainActivity.this,
                                R.anim.point_scale);
                        activePoint.startAnimation(pointAnimation);

                        connectButton.setEnabled(true);
                        mapImage.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_map_enable));
                        connectButton.setText(getString(R.string.tap_to_disconnect));
                        trafficMonitor.updateTimeLeft(3600);
                        break;
                    case DISCONNECTED:
                        rightTriangle.setVisibility(View.VISIBLE);
                        leftTriangle.setVisibility(View.VISIBLE);

                        stateNameText.setCompoundDrawables(null, null, null, null); //设置左图标
                        stateNameText.setCompoundDrawablePadding(AdUtils.dpToPx(4));

                        stateIcon.setEnabled(true);

                        activePoint.clearAnimation();
                        activePoint.setVisibility(View.GONE);
                        activePointBg.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.orange_point_10));

                        statusText.setVisibility(View.INVISIBLE);

                        mapImage.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_map_disable));

                        connectButton.setEnabled(true);
                        connectButton.setText(getString(R.string.tap_to_connect));
                        trafficMonitor.stop();
                        break;
                    // Failed: restores region switching like DISCONNECTED but keeps the status
                    // line visible with the failure text and offers a retry.
                    case FAILED:

                        rightTriangle.setVisibility(View.VISIBLE);
                        leftTriangle.setVisibility(View.VISIBLE);

                        stateIcon.setEnabled(true);

                        activePoint.clearAnimation();
                        activePoint.setVisibility(View.GONE);

                        mapImage.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_map_disable));

                        activePointBg.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.orange_point_10));
                        connectButton.setEnabled(true);

                        statusText.setVisibility(View.INVISIBLE);

                        stateNameText.setCompoundDrawables(null, null, null, null);
                        stateNameText.setCompoundDrawablePadding(AdUtils.dpToPx(4));

                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(getString(R.string.vpn_failed_status));
                        connectButton.setText(getString(R.string.tap_to_Retry));

                        break;
                }
            }
        });
    }

    /**
     * The toggle links the toolbar's hamburger button to the drawer; syncState must run after it
     * is added so the icon matches the drawer's current open state.
     */
    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                //Do nothing now
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        drawerToggle.syncState();

        NavigationView nv = (NavigationView) findViewById(R.id.nav_view);
        setupNavigation(nv);
    }

    private void setupNavigation(NavigationView nv) {
        nv.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Items other than about and rate-us still fall through to being checked and
                // closing the drawer.
                switch (menuItem.getItemId()) {
                    case R.id.menu_item_about:
                        Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.about_message) + AppUtils.getVersionNameLogged(MainActivity.this), Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.menu_item_rate_us:
                        AppUtils.showRateUsDialog(MainActivity.this);
                        break;
                }
                // Set item checked then close
                menuItem.setChecked(true);
                drawerLayout.closeDrawers();
                return true;
            }
        });
    }

    /**
     * Setup tool bar
     */
    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay);
        // set toolbar text color
        int color = ContextCompat.getColor(this, R.color.white);
        toolbar.setTitleTextColor(color);
        toolbar.setTitle(getString(R.string.app_name));

        setSupportActionBar(toolbar);
    }


    /**
     * The numeric ids passed here are reused by the dialog builders below, each dialog taking one
     * of them in setAdSize.
     */
    private void initAds() {
        AdUtils.initBaiduAd(this, 135426);
        AdUtils.initBaiduAd(this, 135427);
        AdUtils.initBaiduAd(this, 135428);

        AdUtils.preloadMobvistaImageAd("6508");
        AdUtils.preloadMobvistaImageAd("6510");
        AdUtils.preloadMobvistaImageAd("6509");

        AdUtils.preloadMobvistaAd("6506");

        loadLocalAd();
        loadExitAd();
    }

    /**
     * Builds a new full-screen ad dialog and starts its load; uiHandler shows the current one and
     * then calls this again so a fresh one is ready next time.
     */
    private void loadLocalAd() {
        localAd = new FullDialog(this);
        localAd.setAdInfo("https://play.google.com/store/apps/details?id=mobi.infolife.cache&referrer=utm_source%3DSkyEye-app%26utm_medium%3DSkyEye-LocalAd%26utm_campaign%3DSkyEye-app-LocalAd",
                "mobi.infolife.cache", "Boost Cleaner & Power Cleaner",
                "One-tap to REAL Clean all Cache, junk Trash. Boost & Speed up Android devices. ",
                R.drawable.default_ad_big_iv, R.drawable.default_ad_icon)
                .loadFullscreenAd(0, "FACEBOOK_PLACEMENT_ID_LOCAL_AD")
                .setAdSize(0, 135426)
                .loadAd(0, "1002046")
                .load();
    }

    private void loadExitAd() {
        exitAd = new ExitDialog(this);
        exitAd.loadFacebookAd(0, "FACEBOOK_PLACEMENT_ID_EXIT_DIALOG")
                .setAdSize(0, 135428)
                .loadAd(0, "1002048")
                .load();
    }

    /**
     * Rebuilt on every close, so the next disconnect tap shows a newly loaded dialog rather than a
     * dismissed one.
     */
    private void createDisconnectDialog() {
        disconnectDialog = new DisconnectDialog(this);
        disconnectDialog.loadFacebookAd(0, "FACEBOOK_PLACEMENT_ID_DISCONNECT_DIALOG")
                .setAdSize(0, 135427)
                .loadAd(0, "1002047")
                .setOnDisconnectClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirmed disconnect: same steps as onToggle(false), plus reloading the
                        // exit dialog.
                        disconnectDialog.dismiss();
                        connectionState = ConnectionState.DISCONNECTING;
                        stopVpnService();
                        setConnectingUi(false);
                        loadExitAd();
                    }
                })
                .setOnCloseClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        disconnectDialog.dismiss();
                        createDisconnectDialog();
                    }
                })
                .load();
    }

    //--------------------------------------------------------------------------------------------
    //                              VPN related methods
    //--------------------------------------------------------------------------------------------
    private void saveCurrentUrl() {
        new AppInitializer();
        String url = buildShadowsocksUrl();
        if (isValidUrl(url)) {
            saveUrl(url);
        }
    }

    /**
     * Reads back the URL that saveUrl stored under the same preference file and key.
     */
    String getSavedUrl() {
        SharedPreferences sp = this.getSharedPreferences("shadowsocksProxyUrl", MODE_PRIVATE);
        return sp.getString("CONFIG_URL_KEY", "");
    }

    void saveUrl(String url) {
        SharedPreferences sp = this.getSharedPreferences("shadowsocksProxyUrl", MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("CONFIG_URL_KEY", url);
        // commit writes synchronously before returning, so startVpnService can read the value
        // straight back.
        edit.commit();
    }

    boolean isValidUrl(String url) {
        try {
            if (url == null || url.isEmpty()) {
                return false;
            }
            if (url.startsWith("ss://")) {
                return true;
            }
            Uri uri = Uri.parse(url);
            if (!("http".equals(uri.getScheme())
                    || "https".equals(uri.getScheme()))) {
                return false;
            } else if (uri.getHost() == null) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onLogReceived(String logString) {
        Log.d("", "######################### onLogReceived " + logString);
    }

    /**
     * Message 1000 shows the current full-screen ad, then replaces it with a newly loaded one;
     * onDestroy removes queued 1000 messages.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    if (localAd != null) {
                        localAd.show();
                    }
                    loadLocalAd();
                    break;
            }
        }
    };

    @Override
    public void onStatusChanged(String status, Boolean isRunning) {
        Log.d(TAG, "##############onStatusChanged status:" + status + ",isRunning:" + isRunning);
        connectionState = isRunning ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
        refreshStateView();
        if (isRunning) {
            createDisconnectDialog();
        }
        uiHandler.sendEmptyMessage(1000);
        Toast.makeText(this, status, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onVpnFailed(String err) {
        // FAILED lets the next tap go through the connect branch of onToggle again, shown to the
        // user as a retry.
        connectionState = ConnectionState.FAILED;
        refreshStateView();
        stopVpnService();
    }

    /**
     * Runs either straight from onToggle or after consent in onActivityResult; it puts the button
     * into its connecting look first, so the user sees it while the service starts.
     */
    private void startVpnService() {
        setConnectingUi(true);
        String shadowsocksUrl = getSavedUrl();
        if (!isValidUrl(shadowsocksUrl)) {
            Toast.makeText(this, R.string.err_invalid_url, Toast.LENGTH_SHORT).show();
            vpnSwitch.post(new Runnable() {
                @Override
                public void run() {
                    vpnSwitch.setChecked(false);
                    vpnSwitch.setEnabled(true);
                }
            });
            return;
        }

        // The flag and proxyUrl are static fields on LocalVpnService, and both are set before
        // startService so the service is started with them in place.
        LocalVpnService.isRunning = true;
        pendingUrl = null;

        onLogReceived("starting...");

        LocalVpnService.proxyUrl = shadowsocksUrl;
        Log.d(TAG, "##############startVPNService ProxyUrl:" + LocalVpnService.proxyUrl);
        startService(new Intent(MainActivity.this, LocalVpnService.class));
    }

    /**
     * Clears the shared running flag and stops traffic updates; used for user disconnects,
     * failures and onDestroy.
     */
    public void stopVpnService() {
        LocalVpnService.isRunning = false;
        trafficMonitor.stop();
    }

    @Override
    public void onFinished() {
        // Reached when the service finishes; resets the flag and redraws the disconnected view.
        LocalVpnService.isRunning = false;
        connectionState = ConnectionState.DISCONNECTED;
        refreshStateView();
    }

    /**
     * Disables the connect button and state icon so no second tap is taken; refreshStateView
     * enables them again once a status callback arrives.
     */
    private void setConnectingUi(boolean turnOn) {

        connectButton.setEnabled(false);

        statusText.setVisibility(View.VISIBLE);
        statusText.setText(getString(turnOn ? R.string.vpn_connecting_status : R.string.vpn_disconnecting_status));
        statusText.setTextSize(18);

        stateIcon.setEnabled(false);
        connectButton.setText(getString(turnOn ? R.string.vpn_connecting_status : R.string.vpn_disconnecting_status));
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {

        // 1985 is the request code that onToggle passes to startActivityForResult for the consent
        // screen.
        if (request == 1985) {
            if (result == RESULT_OK) {
                startVpnService();
            } else {
                if (vpnSwitch != null) {
                    vpnSwitch.setChecked(false);
                    vpnSwitch.setEnabled(true);
                }

                // Back to DISCONNECTED, so the next tap can ask for consent again.
                connectionState = ConnectionState.DISCONNECTED;
                onLogReceived("canceled.");
            }
        } else {
            super.onActivityResult(request, result, data);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home item goes through onBackPressed rather than the drawer toggle here.
                onBackPressed();
                break;
            case R.id.menu_1:
                AdUtils.openAdWall(this, "6506");
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is not passed to super.onKeyDown; it shows the exit dialog and at once starts
        // loading a new one for the next press.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitAd.show();
            loadExitAd();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (localAd != null && localAd.isShowing()) {
            localAd.dismiss();
        }
        if (exitAd != null && exitAd.isShowing()) {
            exitAd.dismiss();
        }
        // Drops queued ad messages so the handler does not show a dialog for a destroyed activity.
        uiHandler.removeMessages(1000);
        LocalVpnService.removeListener(this);
        trafficMonitor.unregister();
        // Also clears the running flag, so closing this screen ends the VPN session.
        stopVpnService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshServerSelection();
    }

    /**
     * Reads the checked region from the preference NetworkActivity writes (default 0) and shows
     * only that region's markers; for example position 1 makes region 1's pair visible and sets
     * activePoint and activePointBg to it, while regions 0 and 2 are hidden. The stored value must
     * be a valid index into servers.
     */
    private void refreshServerSelection() {
        checkedServerPosition = PrefsHelper.readInt(this, "pref_key_checked_state_position", 0);
        stateNameText.setText(servers.get(checkedServerPosition).getName());
        stateIcon.setImageDrawable(ContextCompat.getDrawable(this, servers.get(checkedServerPosition).getSelectedResId()));
        for (int i = 0; i < servers.size(); i++) {
            RegionItem server = servers.get(i);
            if (checkedServerPosition == i) {
                server.getIcon().setVisibility(View.VISIBLE);
                server.getSelectedIcon().setVisibility(View.VISIBLE);
                activePoint = server.getIcon();
                activePointBg = server.getSelectedIcon();
            } else {
                server.getIcon().setVisibility(View.INVISIBLE);
                server.getSelectedIcon().setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * connect: DISCONNECTED or FAILED to CONNECTING and then CONNECTED via onStatusChanged;
     * disconnect: CONNECTED to DISCONNECTING and then DISCONNECTED via a status callback or
     * onFinished.
     */
    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        FAILED,
        CONNECTED,
        DISCONNECTING
    }
}
