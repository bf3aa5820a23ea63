/*
 * Page transformer whose alpha falls linearly from 1 at the centre to 0 one page away; for
 * example, position 0.25 gives 0.75, and anything beyond ±1 stays 0.
 */
package musicpic.motionphoto.cinemagraph.livephoto;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Slides pages as the pager does and fades each one out as it leaves the screen.
 */
public class SlideTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // position is -1 for the page just off to the left, 0 on screen and 1 off to the right.
        page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
    }
}
