/*
 * Exercises the main screen through Robolectric. It covers region picking with the arrows and the
 * server list, and the connect and disconnect paths: no network, refused VPN consent, the
 * disconnect dialog and the notification button. It also covers the one-hour session countdown,
 * the drawer entries, the back-key exit dialog, and the region and formatting helpers. Most tests
 * fake the service by setting LocalVpnService.isRunning and calling onStatusChanged themselves.
 * Only the notification test runs the real service, against a local Shadowsocks server on port
 * 8388. The controller is built for every test but set up only by start().
 */
package mobi.renrodor.skyeye.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevo.dialog.AdDialogsTest;
import com.jalrevo.dialog.ExitDialog;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import mobi.renrodor.skyeye.R;
import mobi.renrodor.skyeye.core.LocalVpnService;
import mobi.renrodor.skyeye.dialog.DisconnectDialog;
import mobi.renrodor.skyeye.ui.notification.TrafficNotifier;
import mobi.renrodor.skyeye.ui.region.PrefsHelper;
import mobi.renrodor.skyeye.util.AppUtils;
import stubs.host.ShadowsocksServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    /**
     * Records whether start() ran, so tearDown destroys only an activity that was actually
     * created.
     */
    private boolean started;

    @After
    public void tearDown() {
        // Destroying removes the activity's VPN listener, which the service keeps statically.
        if (started) {
            controller.pause().stop().destroy();
        }
        // The flag is static and several tests set it, so it is cleared for the next test.
        LocalVpnService.isRunning = false;
    }

    private MainActivity start() {
        started = true;
        return controller.setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void connected(MainActivity activity) {
        // Fakes a connection with the flag and the status callback that a running service would
        // produce; idling then runs the UI updates they post.
        LocalVpnService.isRunning = true;
        activity.onStatusChanged("connected", true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheSavedRegionAndTheConnectButton() {
        MainActivity activity = start();
        assertEquals("SkyEye VPN", activity.toolbar.getTitle().toString());
        // With nothing saved, the main screen shows United States and marks only its point on the
        // map.
        assertEquals("United States", text(activity, R.id.stateNameTextView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgUsStatePoint).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imgJnStatePoint).getVisibility());
        assertEquals("tap to connect", text(activity, R.id.connect));
    }

    @Test
    public void arrowsWrapAroundAndSaveTheRegion() {
        MainActivity activity = start();
        // Left from United States wraps to Hong Kong. Two rights then go Hong Kong → United States
        // → Japan, and Japan is saved as position 1.
        activity.findViewById(R.id.triangle_left).performClick();
        assertEquals("Hong Kong", text(activity, R.id.stateNameTextView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgCnStatePoint).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imgUsStatePoint).getVisibility());
        activity.findViewById(R.id.triangle_right).performClick();
        activity.findViewById(R.id.triangle_right).performClick();
        assertEquals("Japan", text(activity, R.id.stateNameTextView));
        assertEquals(1, PrefsHelper.readInt(activity, "pref_key_checked_state_position", 0));
    }

    @Test
    public void serverListChecksTheTappedRowAndTheMainScreenShowsIt() {
        MainActivity activity = start();
        activity.findViewById(R.id.state_icon).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NetworkActivity.class.getName(), intent.getComponent().getClassName());

        NetworkActivity network = Robolectric.buildActivity(NetworkActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) network.findViewById(R.id.network_recyclerview);
        // Row 2 is tapped, then the list is measured and laid out again before the radio icons are
        // read.
        list.getChildAt(2).performClick();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < 3; i++) {
            ImageView radio = (ImageView) list.getChildAt(i).findViewById(R.id.imageViewChecked);
            int expected = i == 2 ? R.drawable.ic_radio_button_on : R.drawable.ic_radio_button_off;
            // getCreatedFromResId names the drawable resource each icon came from, so only row 2
            // may show the "on" icon.
            assertEquals(expected, shadowOf(radio.getDrawable()).getCreatedFromResId());
        }
        // Pausing and resuming the main screen makes it show the saved region again, which is now
        // Hong Kong.
        controller.pause().resume();
        assertEquals("Hong Kong", text(activity, R.id.stateNameTextView));
    }

    @Test
    public void connectWithoutANetworkOnlyToasts() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so the tap must only toast and must start no
        // service.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = start();
        activity.findViewById(R.id.connect).performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());
        assertFalse(LocalVpnService.isRunning);
    }

    @Test
    public void refusedConsentStartsNothingAndTheNextTapAsksAgain() {
        // A non-null prepare result is the consent intent the activity has to launch for a result.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        MainActivity activity = start();
        activity.findViewById(R.id.connect).performClick();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("consent", consent.getAction());

        // Cancelling consent must start no service, and the next tap must ask for consent again.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedService());
        activity.findViewById(R.id.connect).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void disconnectDialogClosesOrDisconnects() {
        MainActivity activity = start();
        connected(activity);
        assertEquals("tap to disconnect", text(activity, R.id.connect));

        // While connected, the button opens a DisconnectDialog instead of connecting.
        activity.findViewById(R.id.connect).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first instanceof DisconnectDialog && first.isShowing());
        // close_btn dismisses the dialog and leaves the running flag set.
        first.findViewById(R.id.close_btn).performClick();
        assertFalse(first.isShowing());
        assertTrue(LocalVpnService.isRunning);

        // A second tap must create a new dialog instance rather than reshow the first one.
        activity.findViewById(R.id.connect).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second != first && second.isShowing());
        second.findViewById(R.id.disconnect_btn).performClick();
        assertFalse(LocalVpnService.isRunning);
        // No service runs in this test, so the test delivers the disconnected status itself to see
        // the button reset.
        activity.onStatusChanged("disconnected", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tap to connect", text(activity, R.id.connect));
    }

    @Test
    public void notificationActionDisconnectsAtOnce() throws Exception {
        // No proxyUrl is set, so the server takes the fixed port 8388; finally closes it so later
        // tests can bind that port again.
        ShadowsocksServer server = new ShadowsocksServer(8388, "aes-256-cfb", "skyeye");
        try {
            ShadowVpnService.setPrepareResult(null);
            MainActivity activity = start();
            activity.findViewById(R.id.connect).performClick();
            Robolectric.buildService(LocalVpnService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
            awaitButton(activity, "tap to disconnect");
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Exactly one notification is posted once connected, and its channel must exist in the
            // manager.
            assertEquals(1, shadowOf(nm).size());
            Notification posted = shadowOf(nm).getAllNotifications().get(0);
            assertNotNull(nm.getNotificationChannel(posted.getChannelId()));
            // contentView is a RemoteViews; apply inflates it into a real view whose text can be
            // read and whose button can be clicked.
            View shown = posted.contentView.apply(activity, null);
            assertEquals("01:00:00", ((TextView) shown.findViewById(R.id.notification_time)).getText().toString());

            // The notification's own button must stop the service without the disconnect dialog,
            // after which the notification is removed.
            shown.findViewById(R.id.notification_button).performClick();
            awaitButton(activity, "tap to connect");
            assertFalse(LocalVpnService.isRunning);
            assertEquals(0, shadowOf(nm).size());
        } finally {
            server.close();
        }
    }

    /** Runs the main looper until the connect button shows the label, for up to five seconds. */
    private static void awaitButton(Activity activity, String label) throws Exception {
        // 250 polls of 20 ms give the five seconds, and the looper is idled on each poll so the
        // button's updates can run.
        for (int i = 0; i < 250 && !text(activity, R.id.connect).equals(label); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(label, text(activity, R.id.connect));
    }

    /** One second of the traffic monitor, as its timer posts it. */
    private static void tick(TrafficNotifier notifier) throws Exception {
        // handler is private in TrafficNotifier, so reflection is used to reach it; idling the
        // looper then runs the handler for the message.
        Field handler = TrafficNotifier.class.getDeclaredField("handler");
        handler.setAccessible(true);
        ((Handler) handler.get(notifier)).sendEmptyMessage(1001);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theHourCountsDownAndEndsTheSession() throws Exception {
        MainActivity activity = start();
        connected(activity);
        assertEquals("01:00:00", text(activity, R.id.connectTimeOrStatusTextView));
        // Setting 3597 makes the hour end in three ticks. After the first tick, 3598 seconds have
        // passed and 3600 - 3598 = 2 remain, shown as 00:00:02.
        Field elapsed = TrafficNotifier.class.getDeclaredField("elapsedSeconds");
        elapsed.setAccessible(true);
        elapsed.setInt(activity.trafficMonitor, 3597);

        tick(activity.trafficMonitor);
        assertEquals("00:00:02", text(activity, R.id.connectTimeOrStatusTextView));
        tick(activity.trafficMonitor);
        // After the second tick (3599), upload is visible and download reads a down-pointing
        // triangle with 0B/s, since no traffic passed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.uploadSpeed).getVisibility());
        assertEquals("\u25bc 0B/s", text(activity, R.id.downloadSpeed));
        // The third tick reaches 3600 seconds and ends the session: the flag clears, the button
        // resets and the notification is removed.
        tick(activity.trafficMonitor);
        assertFalse(LocalVpnService.isRunning);
        assertEquals("tap to connect", text(activity, R.id.connect));
        assertEquals(0, shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void drawerShowsAboutAndRateUs() {
        MainActivity activity = start();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // performIdentifierAction runs the drawer item as if it had been tapped.
        nav.getMenu().performIdentifierAction(R.id.menu_item_about, 0);
        assertEquals("SkyEye VPN, version 1.0", ShadowToast.getTextOfLatestToast());

        nav.getMenu().performIdentifierAction(R.id.menu_item_rate_us, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AdDialogsTest.handleLinksTo("play.google.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets any work posted by the click run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("id=mobi.renrodor.skyeye"));
    }

    @Test
    public void backKeyAsksBeforeExit() {
        MainActivity activity = start();
        // The first back press shows the exit dialog; back_btn dismisses it and keeps the activity
        // open.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ExitDialog && dialog.isShowing());
        dialog.findViewById(com.jalrevo.R.id.back_btn).performClick();
        assertFalse(dialog.isShowing() || activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The second back press opens a new dialog, whose exit_btn finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(com.jalrevo.R.id.exit_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void regionRulesAndFormats() {
        Context context = RuntimeEnvironment.getApplication();
        PrefsHelper.writeInt(context, "pref_key_checked_state_position", 7);
        // switchRegion returns 0 for the saved position 7 and leaves the saved value unchanged.
        assertEquals(0, VPNApplication.switchRegion(context, true));
        assertEquals(7, PrefsHelper.readInt(context, "pref_key_checked_state_position", 0));

        assertEquals("00:00:00", AppUtils.formatDuration(0));
        // Durations are shown as two-digit hours, minutes and seconds, so 3599 is 00:59:59 and
        // 3600 is 01:00:00.
        assertEquals("01:00:00", AppUtils.formatDuration(3600));
        assertEquals("00:59:59", AppUtils.formatDuration(3599));
        // Sizes below 1024 stay in bytes; at 1024 and at 1024 × 1024 they move to KB and MB with
        // one decimal.
        assertEquals("1023B", AppUtils.formatFileSize(1023));
        assertEquals("1.0KB", AppUtils.formatFileSize(1024));
        assertEquals("1.0MB", AppUtils.formatFileSize(1024 * 1024));
    }
}
