/*
 * Drives the app-wall activity two ways: first through the main screen's toolbar menu to the wall
 * for unit 6506, then directly with a hand-built intent. The first test checks that the activity
 * hosts a wall fragment in the android.R.id.primary container and that the unit id reaches the
 * fragment's view. It also checks that destroying the activity sends a close broadcast named from
 * the config's action prefix. The second test checks which intent extras become fragment arguments
 * and that the status bar takes the requested colour.
 */
package com.mobvista.msdk.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mobvista.msdk.appwall.factory.WallFragmentFactory;
import com.mobvista.msdk.base.config.AppConfig;

import mobi.renrodor.skyeye.R;
import mobi.renrodor.skyeye.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app wall. */
@RunWith(RobolectricTestRunner.class)
public class MVActivityTest {

    @Test
    public void toolbarMenuOpensWallForUnit6506AndClosingBroadcasts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_1);
        // The menu click only records the intent, which is then fed to a separately built
        // MVActivity so the wall runs with exactly the extras the main screen put in.
        Intent wall = shadowOf(main).getNextStartedActivity();
        assertEquals(MVActivity.class.getName(), wall.getComponent().getClassName());

        ActivityController<MVActivity> controller = Robolectric.buildActivity(MVActivity.class, wall).setup();
        MVActivity activity = controller.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.primary)
                instanceof WallFragmentFactory.WallFragment);
        ViewGroup frame = activity.findViewById(android.R.id.primary);
        // The fragment's first child shows the unit id, which proves the id travelled from the
        // menu intent into the fragment.
        assertEquals("6506", ((TextView) frame.getChildAt(0)).getText().toString());

        controller.pause().stop().destroy();
        // The action is the config's prefix followed by "_6506_close", and any matching broadcast
        // among all those sent so far passes.
        String close = AppConfig.getInstance().getActionPrefix() + "_6506_close";
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> close.equals(i.getAction())));
    }

    /** Ints are forwarded only when positive, strings only when non-empty; bar colours are resource ids. */
    @Test
    public void forwardsOnlySetOptionsAndTintsTheStatusBar() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MVActivity.class)
                .putExtra("unit_id", "6506")
                .putExtra("wall_status_color", android.R.color.holo_red_dark)
                .putExtra("wall_title_logo_id", 7)
                .putExtra("wall_title_logo_text", "Apps")
                .putExtra("wall_load_id", 0)
                .putExtra("wall_facebook_placement_id", "");
        MVActivity activity = Robolectric.buildActivity(MVActivity.class, intent).setup().get();

        Bundle args = activity.getSupportFragmentManager().findFragmentById(android.R.id.primary).getArguments();
        assertEquals(7, args.getInt("wall_title_logo_id"));
        assertEquals("Apps", args.getCharSequence("wall_title_logo_text").toString());
        // wall_load_id was 0 and wall_facebook_placement_id was empty, so both are dropped, while
        // wall_tab_background_id was never put in at all.
        assertFalse(args.containsKey("wall_load_id"));
        assertFalse(args.containsKey("wall_facebook_placement_id"));
        assertFalse(args.containsKey("wall_tab_background_id"));
        // The extra is a colour resource, so the expected value is resolved through resources
        // rather than compared with the raw id.
        assertEquals(activity.getResources().getColor(android.R.color.holo_red_dark),
                activity.getWindow().getStatusBarColor());
    }
}
