/*
 * Starts MainActivity through Terminal.start with a display type and a title. It checks the one
 * display area shown for each type, the title, the device info panel that later hides, and the
 * database error icons. Other tests check the portrait title glyph size on an xhdpi screen and the
 * dongle icon after the host runs the requested service step. Device time moves on through the
 * main looper's idleFor, so the screen's timers fire without real waiting.
 */
package bsn.com.walkpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import host.ActivityHost;
import host.Until;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Start screen and dongle check, through the activity as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class WalkpassStartTest {
    private ActivityController<MainActivity> controller;

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private MainActivity start(int disType) throws Exception {
        // dis_type picks the area that shows, as the table in the first test lists.
        controller = Terminal.start("NormalSettings/dis_type=int:" + disType, "NormalSettings/title_text=东门通道");
        return controller.get();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void eachDisplayTypeShowsItsAreaWithTitleAndDeviceInfo() throws Exception {
        // One row per display type: the area and its title view. The portrait row has 0 because
        // its title is a group of single-glyph views, not one TextView.
        int[][] areas = {{R.id.disp_smallpanel_landscape, R.id.headtitle_landscape},
                {R.id.disp_smallpanel_portrait, 0}, {R.id.disp_tv, R.id.headtitle}};
        for (int type = 0; type < 3; type++) {
            MainActivity activity = start(type);
            for (int other = 0; other < 3; other++) {
                assertEquals("type " + type + " area " + other, other == type ? View.VISIBLE : View.GONE,
                        visibility(activity, areas[other][0]));
            }
            if (areas[type][1] != 0) {
                assertEquals("东门通道", ((TextView) activity.findViewById(areas[type][1])).getText().toString());
            }
            assertEquals(View.VISIBLE, visibility(activity, R.id.devices_info));
            assertTrue(((TextView) activity.findViewById(R.id.database_info)).getText().toString().contains("127.0.0.1:1433"));
            // The device info is still visible at start and must be gone 31 s of device time
            // later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertEquals(View.GONE, visibility(activity, R.id.devices_info));
            // Nothing listens on the DB port: the DB icon shows, at the latest after the 60 s check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            Until.holds("DB icon", () -> visibility(activity, R.id.tv_database_error) == View.VISIBLE);
            assertEquals(View.VISIBLE, visibility(activity, R.id.disp_tverror));
            // Each type needs its own start, so the previous activity is destroyed first. Nulling
            // the controller afterwards keeps @After from destroying the last one twice.
            stop();
        }
        controller = null;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void portraitTitleGlyphsFitTheirBoxesOnADenseScreen() throws Exception {
        TextView glyph = (TextView) ((ViewGroup) start(1).findViewById(R.id.headtitle_portail)).getChildAt(0);
        // On the dense screen, each glyph's box width must match its text size to within half a
        // pixel.
        assertEquals(glyph.getLayoutParams().width, glyph.getTextSize(), 0.5f);
    }

    @Test
    public void dongleCheckFindsNoKeyAndShowsItsIcon() throws Exception {
        MainActivity activity = start(0);
        assertEquals(View.GONE, visibility(activity, R.id.key_error));
        ActivityHost.step(activity, 0); // the host starts SoftDogService as the activity asked
        assertEquals(View.VISIBLE, visibility(activity, R.id.key_error));
        // The dongle failure also shows up in the screen's shared error state, not only as the
        // icon.
        assertTrue(bsn.com.walkpass.DisplayInfo.DisplayInfo.getInstance(activity).containtError());
    }
}
