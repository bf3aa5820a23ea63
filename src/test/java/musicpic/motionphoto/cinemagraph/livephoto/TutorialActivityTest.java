/*
 * Walks Tutorial_Activity's six slides with the Next button and checks that the last slide
 * relabels the button, that back steps one slide, that finishing records the seen flag, and that a
 * second launch reads that flag to show Skip. The steps run in order on one activity, then a fresh
 * activity checks the flag that the first one wrote.
 */
package musicpic.motionphoto.cinemagraph.livephoto;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void walksSlidesRecordsFlagAndThenOffersSkip() {
        Tutorial_Activity activity = Robolectric.setupActivity(Tutorial_Activity.class);
        ViewPager pager = activity.findViewById(R.id.pager);
        Button next = activity.findViewById(R.id.proximoTutorial);
        Button skip = activity.findViewById(R.id.pularTutorial);
        assertEquals(0, pager.getCurrentItem());
        // One dot per slide, so six slides in all.
        assertEquals(6, ((LinearLayout) activity.findViewById(R.id.layoutDots)).getChildCount());
        assertEquals(View.INVISIBLE, skip.getVisibility());

        // Each click advances one page; idling lets the pager settle before the index is read,
        // ending on page 5, the last.
        for (int i = 1; i < 6; i++) {
            next.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(i, pager.getCurrentItem());
        }
        assertEquals("OK", next.getText().toString());
        activity.onBackPressed();
        // Back from the last slide goes to page 4 and restores the "Next" label.
        assertEquals(4, pager.getCurrentItem());
        assertEquals("Next", next.getText().toString());
        // This click only returns to the last slide, so the activity must not finish yet.
        next.performClick();
        assertFalse(activity.isFinishing());

        // A click while on the last slide finishes the tutorial and stores visualizouTutorial as
        // true.
        next.performClick();
        assertTrue(activity.isFinishing());
        assertTrue(activity.getSharedPreferences(activity.getString(R.string.preference_file_key), 0)
                .getBoolean("visualizouTutorial", false));

        Tutorial_Activity again = Robolectric.setupActivity(Tutorial_Activity.class);
        Button skipAgain = again.findViewById(R.id.pularTutorial);
        // The new activity reads the stored flag and shows Skip from the start, and Skip alone
        // finishes it.
        assertEquals(View.VISIBLE, skipAgain.getVisibility());
        skipAgain.performClick();
        assertTrue(again.isFinishing());
    }
}
