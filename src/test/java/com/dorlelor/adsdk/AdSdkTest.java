/*
 * Drives the ad SDK under Robolectric: initialization, the search page, stored preferences, the
 * interstitial activity and the video ad activity. A loopback HTTP server records each requested
 * path in hits, and tests poll that queue to see impression, click and start requests. The server
 * is stopped after every test, and broadcasts counts the callback intents the SDK has sent. The
 * video tests share the video controller field so that they can destroy the most recent activity.
 */
package com.dorlelor.adsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorlelor.adsdk.innermodel.Ad;
import com.dorlelor.adsdk.innermodel.VideoAd;
import com.dorlelor.adsdk.prefs.AdPrefs;
import com.dorlelor.adsdk.prefs.GeneralPrefs;
import com.dorlelor.adsdk.prefs.SlotPrefs;
import com.dorlelor.adsdk.service.OptimizeService;
import com.dorlelor.adsdk.utils.PrefsStore;
import com.dorlelor.adsdk.view.CloseButtonView;
import com.dorlelor.adsdk.view.OpenView;
import com.dorlelor.adsdk.view.ProgressView;
import com.dorlelor.adsdk.view.VideoPlayView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A blocking queue, because the server's handler adds to it while the test thread waits on it
     * with poll and a timeout.
     */
    private final LinkedBlockingQueue<String> hits = new LinkedBlockingQueue<String>();
    private HttpServer server;

    /** A loopback ad server: records each path; /click redirects to the game's store page. */
    private String startServer() throws Exception {
        // Port 0 lets the system choose a free port. The returned base URL carries that port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.add(exchange.getRequestURI().getPath());
            boolean click = exchange.getRequestURI().getPath().equals("/click");
            if (click) {
                exchange.getResponseHeaders().add("Location", "market://details?id=com.example.game");
            }
            // A length of -1 sends no body. /click answers 302 with a Location header, so a client
            // that follows redirects ends up at the market link.
            exchange.sendResponseHeaders(click ? 302 : 200, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Not every test starts the server, so it may still be null.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void initStoresIdAndUserAgentAndSchedulesSyncOnce() {
        SdkInitializer.init(app, "pub-42");
        // The second call with the same id must not schedule again: exactly one alarm is expected.
        SdkInitializer.init(app, "pub-42");
        assertEquals("pub-42", SlotPrefs.getPublisherId(app));
        assertEquals(WebSettings.getDefaultUserAgent(app), GeneralPrefs.getUserAgent(app));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The alarm's pending intent must target OptimizeService and carry the publisher id as an
        // extra.
        Intent sync = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(OptimizeService.class.getName(), sync.getComponent().getClassName());
        assertEquals("pub-42", sync.getStringExtra("publisher_id"));
    }

    @Test
    public void initRejectsNullContextAndEmptyIdBeforeStoring() {
        SdkInitializer.init(app, "pub-1");
        // Both bad calls throw before anything is written, so the stored id stays "pub-1".
        assertThrows(IllegalArgumentException.class, () -> SdkInitializer.init(null, "pub-2"));
        assertThrows(IllegalArgumentException.class, () -> SdkInitializer.init(app, ""));
        assertEquals("pub-1", SlotPrefs.getPublisherId(app));
    }

    /**
     * Starts SearchResultActivity with the given extras and idles the main looper so any posted
     * load runs. It expects the WebView to be the first child of the content view's first child,
     * and it returns null when nothing was loaded.
     */
    private String loadedUrl(Intent intent) {
        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class,
                intent.setClass(app, SearchResultActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void searchPageLoadsHttpUrlOrHotWordSearchButNoOtherScheme() {
        assertEquals("https://search.test/a", loadedUrl(new Intent().putExtra("url", "https://search.test/a")));
        PrefsStore.putString(app, "hotword_search_url", "https://search.test/?q=");
        assertEquals("https://search.test/?q=cats", loadedUrl(new Intent().putExtra("keyword", "cats")));
        // A file: URL is not loaded at all, so the WebView has no last URL.
        assertNull(loadedUrl(new Intent().putExtra("url", "file:///data/secret.html")));
    }

    @Test
    public void prefsCacheValuesReadOldIntIdsAndSlotVideoConfig() throws Exception {
        AdPrefs.setServicePeriod(app, 1000L);
        PrefsStore.putLong(app, "ps_service_period", 2000L);
        // The store now holds 2000, but the getter returns the 1000 cached by the setter.
        assertEquals(1000L, AdPrefs.getServicePeriod(app));

        // Older storage kept these ids as ints. Clearing the static caches publisherId and slotId
        // through reflection makes the getters read storage again, and the int 7 comes back as the
        // string "7".
        app.getSharedPreferences("dorlelor_adsdk", 0).edit()
                .putInt("key_ps_publisher_id", 7).putInt("key_ps_slot_id", 3).commit();
        for (String cache : new String[]{"publisherId", "slotId"}) {
            Field field = SlotPrefs.class.getDeclaredField(cache);
            field.setAccessible(true);
            field.set(null, null);
        }
        assertEquals("7", SlotPrefs.getPublisherId(app));
        assertEquals("3", SlotPrefs.getSlotId(app));

        // Video config is stored per slot under "<slot>_video_config". Malformed JSON makes the
        // getter return null.
        PrefsStore.putString(app, "s1_video_config", "{\"close_enabled\":true}");
        assertTrue(SlotPrefs.getVideoConfig(app, "s1").isCloseEnabled());
        PrefsStore.putString(app, "s2_video_config", "{broken");
        assertNull(SlotPrefs.getVideoConfig(app, "s2"));

        // A reported entry is removed from the stored file, not only from memory.
        GeneralPrefs.addUnsuccessReport(app, 12, "abc");
        GeneralPrefs.addUnsuccessReport(app, 12, "def");
        GeneralPrefs.removeUnsuccessReport(app, 12, "abc");
        // This synchronous commit makes the test wait on a write before the file itself is read.
        app.getSharedPreferences("dorlelor_adsdk", 0).edit().commit();
        String stored = new String(Files.readAllBytes(app.getSharedPreferencesPath("dorlelor_adsdk").toPath()));
        // Entries are stored as "<code>#<text>", so "12#def" stays and "12#abc" is gone.
        assertTrue(stored.contains("12#def") && !stored.contains("12#abc"));
    }

    /**
     * Depth-first search in child order. It returns the first view of that type, or null when
     * there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects every TextView's text, hidden ones included, in tree order.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Broadcasts sent so far with this action (and, when given, this callback type). */
    private int broadcasts(String action, String type) {
        int n = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // A null type counts every broadcast with the action.
            if (action.equals(intent.getAction()) && (type == null
                    || type.equals(intent.getStringExtra("action_interstitial_callback_type")))) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void interstitialShowsAdReportsItFollowsClickAndSendsCloseOnce() throws Exception {
        String base = startServer();
        Ad ad = new Ad(new JSONObject().put("title", "Space Game").put("description", "Fly far")
                .put("call_to_action", "Install").put("package_name", "com.example.game")
                .put("impression_url", base + "/imp").put("click_url", base + "/click"));
        Intent intent = new Intent(app, InterstitialAdActivity.class).putExtra("ad", ad)
                .putExtra("predefinedOrientationKey", Configuration.ORIENTATION_PORTRAIT);
        ActivityController<InterstitialAdActivity> controller =
                Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup();
        View root = controller.get().findViewById(android.R.id.content);
        List<String> shown = new ArrayList<String>();
        texts(root, shown);
        assertTrue(shown.containsAll(List.of("Space Game", "Fly far", "Install", "AD")));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, controller.get().getRequestedOrientation());
        // The record of the last ad shown ends with the ad's package followed by "#".
        assertTrue(SlotPrefs.getLastShowAd(app).endsWith("com.example.game#"));
        // poll waits up to five seconds for the impression request. On timeout it returns null and
        // the assertion fails.
        assertEquals("/imp", hits.poll(5, TimeUnit.SECONDS));
        // A configuration change recreates it: no close, and the ad is not reported again.
        String shownOnce = SlotPrefs.getLastShowAd(app);
        // A configuration change rebuilds the activity. The record must not change, and no
        // callback may be broadcast.
        controller.recreate();
        root = controller.get().findViewById(android.R.id.content);
        assertEquals(shownOnce, SlotPrefs.getLastShowAd(app));
        assertEquals(0, broadcasts("com.dorlelor.interstitial_callback", null));

        // Tapping the install view shows the overlay that holds the ProgressView while the click
        // link is followed.
        find(root, OpenView.class).performClick();
        View overlay = (View) find(root, ProgressView.class).getParent();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        String click = "interstitial_callback_click";
        // Waits at most 500 × 10 ms = 5 s, idling the main looper on each pass so that results
        // posted back are handled, until the click callback appears.
        for (int i = 0; i < 500 && broadcasts("com.dorlelor.interstitial_callback", click) == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, broadcasts("com.dorlelor.interstitial_callback", click));
        assertEquals(View.GONE, overlay.getVisibility());
        // The started activity is the /click redirect target, so the redirect was followed through
        // to the market link.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.example.game", opened.getDataString());

        find(root, CloseButtonView.class).performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // The close callback is counted after destroy, so a second close sent during teardown
        // would fail this check.
        assertEquals(1, broadcasts("com.dorlelor.interstitial_callback", "interstitial_callback_close"));
    }

    private ActivityController<VideoAdActivity> video;

    /**
     * Stores the slot's video config and starts VideoAdActivity with a VideoAd. It checks that
     * "ad.mp4" resolves under the app's files directory, sets a duration of 30000 ms and fires
     * onPrepared so playback begins. The controller is kept in video.
     */
    private VideoPlayView playVideo(String config, String packageName, String startUrl) throws Exception {
        PrefsStore.putString(app, "slot1_video_config", config);
        VideoAd ad = new VideoAd(new JSONObject().put("title", "Space Game").put("video_path", "ad.mp4")
                .put("package_name", packageName).put("start_url", startUrl));
        Intent intent = new Intent(app, VideoAdActivity.class).putExtra("video_obj", ad).putExtra("slot", "slot1");
        video = Robolectric.buildActivity(VideoAdActivity.class, intent).setup();
        VideoAdActivity activity = video.get();
        VideoPlayView view = (VideoPlayView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowVideoView player = shadowOf(view.getVideoView());
        assertEquals(new File(app.getFilesDir(), "ad.mp4").getPath(), player.getVideoPath());
        player.setDuration(30000);
        player.getOnPreparedListener().onPrepared(null);
        return view;
    }

    /** Lets the 500 ms progress tick run with the player at this position. */
    private static void playTo(VideoPlayView view, int ms) {
        view.getVideoView().seekTo(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void videoAdShowsProgressCloseAfterFiveSecondsAndEndView() throws Exception {
        VideoPlayView view = playVideo("{\"close_enabled\":true}", "com.example.game", startServer() + "/start");
        VideoAdActivity activity = (VideoAdActivity) view.getContext();
        assertEquals(1, broadcasts("com.dorlelor.video.started", null));
        assertEquals("/start", hits.poll(5, TimeUnit.SECONDS));
        // Remaining time at position 0 is 30000 ms, shown as "30s".
        assertEquals("30s", view.getVideoProgressText().getText().toString());
        playTo(view, 5000);
        assertEquals(View.GONE, view.getClose().getVisibility());
        // Close is still hidden at 5000 ms and shows by 6000 ms. Remaining time is 30000 - 6000 =
        // 24000 ms, shown as "24s", and the bar reads 6000 / 30000 = 20 percent.
        playTo(view, 6000);
        assertEquals(View.VISIBLE, view.getClose().getVisibility());
        assertEquals("24s", view.getVideoProgressText().getText().toString());
        assertEquals(20, view.getVideoProgressBar().getProgress());

        shadowOf(view.getVideoView()).getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts("com.dorlelor.video.complete", null));
        // After completion the back key does not finish the activity. Only the end view's close
        // button does, and it sends one closed broadcast.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        view.getVideoEndView().getCloseView().performClick();
        assertEquals(1, broadcasts("com.dorlelor.video.closed", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoCloseStaysHiddenWhenConfigDisablesItAndInstalledAppSkipsEndView() throws Exception {
        // The ad's package is this app's own, which is installed, so completion skips the end view
        // and finishes the activity. An empty start_url is used here.
        VideoPlayView view = playVideo("{\"close_enabled\":false}", app.getPackageName(), "");
        playTo(view, 6000);
        assertEquals(View.GONE, view.getClose().getVisibility());
        shadowOf(view.getVideoView()).getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getVideoEndView());
        assertTrue(((VideoAdActivity) view.getContext()).isFinishing());

        // A broken config still lets completion finish the activity.
        VideoPlayView noConfig = playVideo("{broken", "com.example.game", "");
        shadowOf(noConfig.getVideoView()).getOnCompletionListener().onCompletion(null);
        assertTrue(((VideoAdActivity) noConfig.getContext()).isFinishing());
    }

    @Test
    public void videoProgressStopsWhenClosedOrDestroyed() throws Exception {
        VideoPlayView view = playVideo("{\"close_enabled\":true}", "com.example.game", "");
        playTo(view, 6000);
        // After close the progress text stays at "24s" even though the player moves to 9000 ms,
        // and the end view is shown.
        view.getClose().performClick();
        playTo(view, 9000);
        assertEquals("24s", view.getVideoProgressText().getText().toString());
        assertNotNull(view.getVideoEndView());

        view = playVideo("{\"close_enabled\":true}", "com.example.game", "");
        playTo(view, 6000);
        // Destroying the activity also stops the ticks: the text keeps the value from 6000 ms.
        video.pause().stop().destroy();
        playTo(view, 9000);
        assertEquals("24s", view.getVideoProgressText().getText().toString());
    }
}
