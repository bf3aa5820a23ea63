/*
 * Full-screen, orientation-locked pager showing six tutorial slides, with a dot row marking the
 * current page. Next advances one page; on the last page it stores a boolean under
 * "visualizouTutorial" and closes. Skip closes without storing anything and is visible only once
 * that boolean is true, and back steps to the previous page. Page changes update the dots, switch
 * the Next label and restart a slide's video.
 */
package musicpic.motionphoto.cinemagraph.livephoto;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.export.AppUtils;

public class Tutorial_Activity extends FragmentActivity {

    class NextClickListener
            implements View.OnClickListener {
        public void onClick(View view) {
            // Any page but the last advances by one, e.g. with six slides pages 0 to 4 move
            // forward and page 5 falls through to closing.
            if (Tutorial_Activity.this.pager.getCurrentItem() < Tutorial_Activity.this.slides.size() - 1) {
                Tutorial_Activity.this.pager.setCurrentItem(Tutorial_Activity.this.pager.getCurrentItem() + 1);
                return;
            }
            // commit writes synchronously, so the flag is stored before finish runs.
            Tutorial_Activity.this.getSharedPreferences(Tutorial_Activity.this.getString(R.string.preference_file_key), MODE_PRIVATE).edit().putBoolean("visualizouTutorial", true).commit();
            Tutorial_Activity.this.finishTutorial();
        }
    }

    /**
     * Keeps the dots, the Next button's label and video playback in step with the selected page.
     */
    class PageChangeListener
            implements ViewPager.OnPageChangeListener {
        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
            // Must be set before showDots, which reads it to pick the highlighted dot.
            Tutorial_Activity.this.currentPosition = position;
            Tutorial_Activity.this.showDots();
            Button button = (Button) Tutorial_Activity.this.findViewById(R.id.proximoTutorial);
            int i;
            if (position == Tutorial_Activity.this.slides.size() - 1) {
                i = R.string.slide_tutorial_ok;
            } else {
                i = R.string.slide_tutorial_proximo;
            }
            button.setText(Tutorial_Activity.this.getText(i));
            // Only slides with a video respond; image slides ignore playVideo.
            Tutorial_Activity.this.slides.get(position).playVideo();
        }
    }

    class SkipClickListener
            implements View.OnClickListener {
        public void onClick(View view) {
            Tutorial_Activity.this.finishTutorial();
        }
    }

    /**
     * Hands out the fragment instances already held in slides rather than creating new ones per
     * position.
     */
    private class SlidePagerAdapter
            extends FragmentPagerAdapter {
        public SlidePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public int getCount() {
            return Tutorial_Activity.this.slides.size();
        }

        public Fragment getItem(int position) {
            return Tutorial_Activity.this.slides.get(position);
        }
    }

    static {
        // Runs once when the class loads, before any instance inflates layouts, enabling
        // AppCompat's vector drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private ViewPager pager;
    private PagerAdapter adapter;
    /**
     * Index of the highlighted dot, kept current by onPageSelected.
     */
    private int currentPosition;
    /**
     * Filled once in onCreate, and its size drives the page count, the dot count and the last-page
     * checks.
     */
    private List<SlideFragment> slides;

    public Tutorial_Activity() {
        super();
        this.currentPosition = 0;
        this.slides = new CopyOnWriteArrayList<>();
    }

    // One bullet per slide, the current one highlighted
    private void showDots() {
        LinearLayout dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
        // Rebuilds the row from scratch each call, so it must be rerun after currentPosition
        // changes.
        dotsLayout.removeAllViews();
        for (int i = 0; i < this.slides.size(); i++) {
            TextView dot = new TextView(this);
            dot.setTextSize(35.0F);
            dot.setTextColor(AppUtils.getColor(this, R.color.dotSlideInactive));
            if (this.currentPosition == i) {
                dot.setTextColor(AppUtils.getColor(this, R.color.dotSlideActive));
            }
            // The flags overload of Html.fromHtml exists only from API 24, so older versions use
            // the single-argument form.
            if (Build.VERSION.SDK_INT < 24) {
                dot.setText(Html.fromHtml("&#8226;"));
            } else {
                dot.setText(Html.fromHtml("&#8226;", Html.FROM_HTML_MODE_LEGACY));
            }
            dotsLayout.addView(dot);
        }
    }

    private void finishTutorial() {
        finish();
        // Releases the no-sensor lock set in onCreate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Does not call super, so back on the first page does nothing; only Next on the last page or
     * Skip closes the tutorial.
     */
    public void onBackPressed() {
        if (this.pager.getCurrentItem() > 0) {
            this.pager.setCurrentItem(this.pager.getCurrentItem() - 1);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.activity_screen_slide);
        SlideFragment slide1 = new SlideFragment();

        // Only the first slide is a video, looping tutorial_video from res/raw; the rest are image
        // slides with white-tinted icons.
        slide1.setVideoSlide("tutorial_video", getString(R.string.tutorial_slide_introducao_titulo), getString(R.string.tutorial_slide_introducao_texto), true);
        SlideFragment slide2 = new SlideFragment();
        slide2.setImageSlide(AppUtils.getDrawable(this, R.drawable.tutorial_movimento), AppUtils.getTintedDrawable(this, R.drawable.motion, Color.WHITE), getString(R.string.tutorial_slide_movimento_titulo), getString(R.string.tutorial_slide_movimento_texto));
        SlideFragment slide3 = new SlideFragment();
        slide3.setImageSlide(AppUtils.getDrawable(this, R.drawable.tutorial_sequencia), AppUtils.getTintedDrawable(this, R.drawable.sequence, Color.WHITE), getString(R.string.tutorial_slide_sequencia_titulo), getString(R.string.tutorial_slide_sequencia_texto));
        SlideFragment slide4 = new SlideFragment();
        slide4.setImageSlide(AppUtils.getDrawable(this, R.drawable.tutorial_estabilizacao), AppUtils.getTintedDrawable(this, R.drawable.stabilize, Color.WHITE), getString(R.string.tutorial_slide_estabilizacao_titulo), getString(R.string.tutorial_slide_estabilizacao_texto));
        SlideFragment slide5 = new SlideFragment();
        slide5.setImageSlide(AppUtils.getDrawable(this, R.drawable.tutorial_selecao), AppUtils.getTintedDrawable(this, R.drawable.select, Color.WHITE), getString(R.string.tutorial_slide_selecao_titulo), getString(R.string.tutorial_slide_selecao_texto));
        SlideFragment slide6 = new SlideFragment();
        slide6.setImageSlide(AppUtils.getDrawable(this, R.drawable.tutorial_mascara), AppUtils.getTintedDrawable(this, R.drawable.mask, Color.WHITE), getString(R.string.tutorial_slide_mascara_titulo), getString(R.string.tutorial_slide_mascara_texto));
        this.slides.clear();
        // The order of these adds is the page order.
        this.slides.add(slide1);
        this.slides.add(slide2);
        this.slides.add(slide3);
        this.slides.add(slide4);
        this.slides.add(slide5);
        this.slides.add(slide6);
        this.pager = ((ViewPager) findViewById(R.id.pager));
        this.adapter = new SlidePagerAdapter(getSupportFragmentManager());
        this.pager.setAdapter(this.adapter);
        // With true, the pager draws pages in reverse order while the transformer runs.
        this.pager.setPageTransformer(true, new SlideTransformer());
        this.pager.addOnPageChangeListener(new PageChangeListener());
        // Draws the initial dots for page 0, since ViewPager does not call onPageSelected for the
        // starting page.
        showDots();
        Button skipButton = (Button) findViewById(R.id.pularTutorial);
        skipButton.setOnClickListener(new SkipClickListener());
        // A missing key reads as false, so on first viewing Skip is hidden and the tutorial must
        // be paged through to the end.
        if (!getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE).getBoolean("visualizouTutorial", false)) {
            // INVISIBLE, so the button keeps its space in the layout.
            skipButton.setVisibility(View.INVISIBLE);
        }
        ((Button) findViewById(R.id.proximoTutorial)).setOnClickListener(new NextClickListener());
    }
}
