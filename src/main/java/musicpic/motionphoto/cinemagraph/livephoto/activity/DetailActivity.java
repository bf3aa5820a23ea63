/*
 * Shows a fixed sequence of full-screen detail images that the user steps through by tapping the
 * skip area, then closes with RESULT_OK; the back key does nothing, so the tap sequence is how
 * this screen reports completion to its caller.
 */
package musicpic.motionphoto.cinemagraph.livephoto.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import musicpic.motionphoto.cinemagraph.livephoto.R;

public class DetailActivity extends AppCompatActivity {

    private ImageView imageView;
    private LinearLayout skipLayout;
    /**
     * Number of skip taps handled so far; it picks the next image and is only ever incremented,
     * never reset.
     */
    private int step = 0;

    @Override
    public void onBackPressed() {
        // Back press is ignored on this screen.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.activity_detail);

        imageView = (ImageView) findViewById(R.id.ivImage);

        skipLayout = (LinearLayout) findViewById(R.id.llSkip);

        // Each tap shows the next detail image; after the last one the screen closes.
        skipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps 1 to 3 (step 0, 1, 2) show det2, det3 and det4; the fourth tap (step 3)
                // sets det5 and finishes at once.
                if (step == 0) {
                    imageView.setImageResource(R.drawable.det2);
                } else if (step ==1) {
                    imageView.setImageResource(R.drawable.det3);
                } else if (step ==2) {
                    imageView.setImageResource(R.drawable.det4);
                } else {
                    imageView.setImageResource(R.drawable.det5);
                    DetailActivity.this.setResult(RESULT_OK);
                    finish();
                }
                step++;
            }
        });
    }
}
