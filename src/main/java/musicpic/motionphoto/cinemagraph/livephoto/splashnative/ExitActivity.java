/*
 * Shows a full-screen exit confirmation with an animated image and, when the shared ad config
 * turns AdMob on, a banner at the bottom. "Yes" sets RESULT_OK before closing, which StartActivity
 * treats as the signal to finish itself, while "no" closes without a result, and the back key is
 * swallowed so only the two buttons leave the screen.
 */
package musicpic.motionphoto.cinemagraph.livephoto.splashnative;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.GifRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import musicpic.motionphoto.cinemagraph.livephoto.R;

public class ExitActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView btnyes;
    private TextView btnno;
    private ImageView imageGIF;
    private FrameLayout bannerAd;

    /**
     * Empty on purpose: back presses do nothing, so the user must answer yes or no.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnno:
                // No result is set, so the caller receives the default RESULT_CANCELED and stays
                // open.
                finish();
                break;
            case R.id.btnyes:
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_exit);

        bannerAd = findViewById(R.id.adBanner);

        // Reads the static config that StartActivity's database listener replaces; until a
        // snapshot arrives, the default AdConfig object decides.
        if (StartActivity.appConfig != null && StartActivity.appConfig.getShowAdmob() == 1){
            MyApplication.loadBannerAd(this, 1, bannerAd, StartActivity.appConfig.getAdmobBannerId());
        }

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        this.btnno = (TextView) findViewById(R.id.btnno);
        this.btnyes = (TextView) findViewById(R.id.btnyes);
        this.btnno.setOnClickListener(this);
        this.btnyes.setOnClickListener(this);
        this.imageGIF = (ImageView) findViewById(R.id.imageGIF);
        GifRequestBuilder<Integer> request = Glide.with(this).load(R.drawable.exit).asGif();
        // SOURCE keeps the original GIF data on disk, so reopening this screen decodes from cache.
        request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        request.into(this.imageGIF);
    }
}
