/*
 * Runs one person-display scenario for each display type 0, 1 and 2. Each pass starts the activity
 * with that dis_type, sends one success line and one failure line over UDP port 8002, and checks
 * the cards that appear. The two small-panel types then check that the older card shrinks away and
 * that the ad returns; the TV type checks the history strip and the scroll to the first ad screen.
 * Every type ends by toggling the recognizing indicator through the activity's handler. The
 * controller field is shared with the @After hook, so a pass that fails is still torn down.
 */
package bsn.com.walkpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import host.Until;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Person display: cards in the three display types, TV history strip and ads, recognizing indicator. */
@RunWith(RobolectricTestRunner.class)
public class PersonDisplayTest {
    private ActivityController<MainActivity> controller;

    @After
    public void stop() {
        // Runs only while a controller is held; the test sets the field to null after its own last
        // stop, so the activity is not paused and destroyed twice.
        if (controller != null) controller.pause().stop().destroy();
    }

    private static View last(ViewGroup cards) {
        return cards.getChildAt(cards.getChildCount() - 1);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void cardsInEachDisplayTypeThenAdsAndHistory() throws Exception {
        // The row index is the display type. Column 1 is the ad panel id; it is 0 for type 2
        // because only the small-panel branch reads it.
        int[][] areas = {{R.id.person_widget_landscape, R.id.adv_smallpanel_landscape},
                {R.id.person_widget_portrait, R.id.adv_smallpanel_portrait}, {R.id.PersonListCurrentView, 0}};
        for (int type = 0; type < 3; type++) {
            // Each pass starts a fresh activity, so the previous one must already be stopped,
            // which the stop() at the end of the loop does.
            controller = Terminal.startUdp(true, "NormalSettings/dis_type=int:" + type);
            MainActivity activity = controller.get();
            ViewGroup cards = activity.findViewById(areas[type][0]);
            Terminal.udp(8002, "OPEN,TICKET,jq01,xm02,SN123456789,张三,100,5,0,0,2025-12-31 23:59:59");
            Until.holds("success card, type " + type, () -> cards.getChildCount() == 1);
            View first = cards.getChildAt(0);
            assertEquals("张三", text(first, R.id.legalperson_name));
            Terminal.udp(8002, "FAIL,TICKET,jq01,xm02,SN987654321,票已使用,100,5,0,0,2025-12-31");
            // Waits on the newest child because the error card is appended after the success card.
            Until.holds("error card, type " + type, () -> last(cards).findViewById(R.id.illegalperson_reason) != null);
            assertEquals("票已使用", text(last(cards), R.id.illegalperson_reason));
            if (type < 2) {
                // small panel: the older card shrinks away, the ad comes back 10 s after the last person
                View ad = activity.findViewById(areas[type][1]);
                // While a person card is shown on the small panel, its ad is hidden.
                assertEquals(View.GONE, ad.getVisibility());
                // 1000 ms of frames is long enough for the older card to finish shrinking and be
                // removed, leaving only the error card.
                Terminal.frames(activity, 1000);
                assertEquals(1, cards.getChildCount());
                assertFalse("the older card is no longer drawn", first.isAttachedToWindow());
                // Steps frames until the ad shows, which covers the 10 s wait without a fixed
                // frame count.
                Terminal.framesUntil(activity, "ad back", () -> ad.getVisibility() == View.VISIBLE);
            } else {
                // TV: both cards stand side by side, move to the history strip one by one after 10 s, then the ad screens return
                assertEquals(2, cards.getChildCount());
                View scroll = activity.findViewById(R.id.main_scroll);
                // Scroll position 0 is the person screen; each ad screen lies one scroll width
                // further on.
                assertEquals(0, scroll.getScrollX());
                AdapterView<?> history = activity.findViewById(R.id.PersonListHistoryView);
                // Once both cards are in the history adapter, the current view must be empty.
                Terminal.framesUntil(activity, "history", () -> history.getAdapter().getCount() == 2);
                assertEquals(0, cards.getChildCount());
                Terminal.frames(activity, 6000);
                // 6 s more frames let the scroll travel exactly one width, to the first ad screen.
                assertEquals(scroll.getWidth(), scroll.getScrollX()); // ad screen 1
            }
            // recognizing indicator (shown while an ID card is compared with the face)
            Handler handler = ReflectionHelpers.getField(activity, "mHandler");
            View recognizing = activity.findViewById(R.id.recognizing_watiting);
            assertEquals(View.GONE, recognizing.getVisibility());
            handler.sendEmptyMessage(2040);
            // The message is only queued, so the main looper is idled to run it before the
            // visibility is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, recognizing.getVisibility());
            handler.sendEmptyMessage(2041);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, recognizing.getVisibility());
            // Ends this pass's activity before the next display type starts its own.
            stop();
        }
        controller = null;
    }
}
