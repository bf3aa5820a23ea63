/*
 * Shows the privacy policy layout and nothing more; it reads no extras and never calls setResult,
 * so StartActivity gets RESULT_CANCELED back when the user leaves.
 */
package musicpic.motionphoto.cinemagraph.livephoto.splashnative;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import musicpic.motionphoto.cinemagraph.livephoto.R;

/**
 * The privacy policy text; back closes it. StartActivity starts it under request code 1, which it
 * also reads as a picked image, so this screen never sets RESULT_OK.
 */
public class PolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
    }
}
