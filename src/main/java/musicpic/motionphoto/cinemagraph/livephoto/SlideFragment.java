/*
 * Tutorial page fragment that shows either a raw-resource video or an image with an icon, plus a
 * title and a text. A caller configures it with setVideoSlide or setImageSlide before its view is
 * created. onCreateView picks the layout by whether a video name was set. playVideo restarts the
 * clip when the page is selected again.
 */
package musicpic.motionphoto.cinemagraph.livephoto;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import app.export.AppUtils;

public class SlideFragment extends Fragment {

    /**
     * A non-null value selects the video layout and names a file under res/raw.
     */
    private String videoName;
    private String title;
    private String description;
    private View rootView;
    private boolean looping;
    private Drawable image;
    private Drawable icon;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Left empty: nothing is added to outState, so the slide's fields exist only on this instance.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                          final ViewGroup container,
                          final Bundle savedInstanceState) {
        if (hasVideo()) {
            rootView = inflater.inflate(R.layout.fragment_screen_slide_intro, container, false);
            final VideoView videoView = rootView.findViewById(R.id.videoView);
            videoView.setBackgroundColor(Color.TRANSPARENT);
            videoView.setVideoURI(Uri.parse("android.resource://" + AppUtils.getPackageName(rootView.getContext()) + "/raw/" + videoName));

            // Looping is applied on the MediaPlayer once it is prepared, because VideoView has no
            // public looping setter; playback starts at the same moment.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(looping);
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    videoView.start();
                }
            });
        } else {
            rootView = inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
            ImageView foto = rootView.findViewById(R.id.slideImage);
            // The image is applied only if non-null, and the icon only if the layout contains the
            // icon view.
            if (image != null) {
                foto.setImageDrawable(image);
            }
            ImageView imageView = rootView.findViewById(R.id.slideIcon);
            if (imageView != null) {
                imageView.setImageDrawable(icon);
            }
        }

        final TextView textTitulo = rootView.findViewById(R.id.slideTitulo);
        textTitulo.setText(title);

        final TextView textTexto = rootView.findViewById(R.id.slideTexto);
        textTexto.setText(description);

        return rootView;
    }

    public boolean hasVideo() {
        return videoName != null;
    }

    /**
     * Rewinds and restarts the clip. rootView is set only in onCreateView, so this must not run
     * before the view exists.
     */
    public void playVideo() {
        if (hasVideo()) {
            VideoView videoView = rootView.findViewById(R.id.videoView);
            if (videoView != null) {
                videoView.seekTo(0);
                videoView.start();
            }
        }
    }

    /**
     * These fields are read only when onCreateView runs, so calls made after the view exists do
     * not change what is shown.
     */
    public void setImageSlide(Drawable img, Drawable icon, String title, String description) {
        image = img;
        this.title = title;
        this.description = description;
        this.icon = icon;
    }

    public void setVideoSlide(String videoName, String title, String description, boolean looping) {
        this.videoName = videoName;
        this.title = title;
        this.description = description;
        this.looping = looping;
    }
}
